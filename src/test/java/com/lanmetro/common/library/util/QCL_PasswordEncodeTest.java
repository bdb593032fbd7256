package com.lanmetro.common.library.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class QCL_PasswordEncodeTest {

    @Test
    public void ezEncodeIsBase64OfUtf8AndDecodesBack() {
        // ">>?" encodes to "Pj4/" and "ß~~" to "w59+fg==": '/' and '+' must reach the server raw
        String[] passwords = {"secret", ">>?", "ß~~", "pä ss wörd &=", ""};
        for (String password : passwords) {
            String encoded = QCL_PasswordEncode.ezEncode(password);
            assertEquals(password, new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8));
        }
        assertEquals("Pj4/", QCL_PasswordEncode.ezEncode(">>?"));
        assertEquals("w59+fg==", QCL_PasswordEncode.ezEncode("ß~~"));
        assertEquals("", QCL_PasswordEncode.ezEncode(null));
    }
}
