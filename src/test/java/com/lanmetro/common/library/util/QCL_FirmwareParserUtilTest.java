package com.lanmetro.common.library.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QCL_FirmwareParserUtilTest {

    @Test
    public void firmwareIsComparedPartByPartAsNumbers() {
        assertTrue(QCL_FirmwareParserUtil.validNASFWversion("4.2.0", "4.2.0"));
        assertTrue(QCL_FirmwareParserUtil.validNASFWversion("4.2.0", "4.10.1"));
        assertTrue(QCL_FirmwareParserUtil.validNASFWversion("4.0.0", "5.0.1 build 20230101"));
        assertFalse(QCL_FirmwareParserUtil.validNASFWversion("4.2.0", "4.1.9.0416"));
        // an unknown firmware is treated as the oldest one
        assertFalse(QCL_FirmwareParserUtil.validNASFWversion("4.0.0", ""));
        assertFalse(QCL_FirmwareParserUtil.validNASFWversion("4.0.0", null));

        assertEquals(1, QCL_FirmwareParserUtil.compareNASFWversion("4.1.1", "4.1.1.1"));
        assertEquals(0, QCL_FirmwareParserUtil.compareNASFWversion("4.1", "4.1.0"));
        assertEquals(-1, QCL_FirmwareParserUtil.compareNASFWversion("4.1.1", "4.1.0"));

        // the Qsync version check of the login: below 3.0.0 is refused, the build part is ignored
        assertTrue(QCL_FirmwareParserUtil.compareAPPversion("3.0.0", "2.9.9") < 0);
        assertEquals(0, QCL_FirmwareParserUtil.compareAPPversion("3.0.0", "3.0.0.1234"));
        assertEquals(1, QCL_FirmwareParserUtil.compareAPPversion("3.0.0", "3.1"));
    }
}
