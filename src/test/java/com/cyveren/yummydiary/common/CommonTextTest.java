package com.cyveren.yummydiary.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CommonTextTest {

    /**
     * Friends are sorted by the initials and searched by the full pinyin; other characters stay.
     */
    @Test
    public void pinyinSortKey() {
        assertEquals("zs", PinyinToolkit.cn2FirstSpell("张三"));
        assertEquals("zhangsan", PinyinToolkit.cn2Spell("张三"));
        assertEquals("Tomlv", PinyinToolkit.cn2Spell("Tom吕"));
    }

    /**
     * The code is the standalone digit group of the SMS; a phone number does not count, and a
     * text without a code gives null.
     */
    @Test
    public void smsCode() {
        assertEquals("483920", SMSMessageMacther.find(sms("【写食派】13800138000 您的验证码是483920，10分钟内有效。")));
        assertNull(SMSMessageMacther.find(sms("欢迎使用写食派")));
    }

    /**
     * An SMS_RECEIVED intent holding one GSM SMS-DELIVER pdu with a UCS-2 body.
     */
    private static Intent sms(String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER
        String from = "10690000";
        pdu.write(from.length());
        pdu.write(0x81);
        for (int i = 0; i < from.length(); i += 2) {
            int low = from.charAt(i) - '0';
            int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xf;
            pdu.write((high << 4) | low);
        }
        pdu.write(0x00); // protocol id
        pdu.write(0x08); // UCS-2
        pdu.writeBytes(new byte[] { 0x41, 0x21, 0x61, 0x01, 0x02, 0x03, 0x00 });
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.writeBytes(text);
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[] { pdu.toByteArray() });
        intent.putExtra("format", "3gpp");
        return intent;
    }
}
