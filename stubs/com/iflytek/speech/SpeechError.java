/* Stand-in for the iFlytek speech SDK (com.iflytek.speech): a recognition failure. */
package com.iflytek.speech;

public class SpeechError extends Exception {
    public SpeechError(int errorType, int errorCode) {
        super("speech error " + errorType + "/" + errorCode);
    }
}
