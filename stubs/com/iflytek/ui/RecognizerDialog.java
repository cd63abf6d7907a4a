/* Stand-in for the iFlytek speech SDK (com.iflytek.ui): a plain listening dialog that "hears" the text of the system
   property stub.speech.text, hands it to the listener once shown and closes; with the property unset it hears
   nothing and only reports the end. */
package com.iflytek.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;

import java.util.ArrayList;

public class RecognizerDialog extends Dialog {
    private RecognizerDialogListener listener;

    public RecognizerDialog(Context context, String initParams) {
        super(context);
        TextView label = new TextView(context);
        label.setText("请说话…");
        label.setPadding(40, 40, 40, 40);
        setContentView(label);
    }

    public void setListener(RecognizerDialogListener l) {
        listener = l;
    }

    public void setEngine(String engine, String params, String grammar) {
    }

    public void setSampleRate(SpeechConfig.RATE rate) {
    }

    @Override
    public void show() {
        super.show();
        new Handler(Looper.getMainLooper()).post(() -> {
            String heard = System.getProperty("stub.speech.text");
            if (listener != null) {
                if (heard != null && heard.length() > 0) {
                    ArrayList<RecognizerResult> results = new ArrayList<RecognizerResult>();
                    RecognizerResult result = new RecognizerResult();
                    result.text = heard;
                    results.add(result);
                    listener.onResults(results, true);
                }
                listener.onEnd(null);
            }
            dismiss();
        });
    }
}
