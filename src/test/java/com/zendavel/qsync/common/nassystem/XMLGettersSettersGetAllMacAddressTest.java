/*
 * Parses a small netSetting XML through QCL_SaxXMLParser into XMLGettersSettersGetAllMacAddress.
 * It checks that the numbered MAC0 and MAC1 elements are collected in order into the list, that
 * the separate MAC element fills the single address, and that neither MAC nor the unrelated
 * element enters the list.
 */
package com.zendavel.qsync.common.nassystem;

import static org.junit.Assert.assertEquals;

import com.lanmetro.common.library.parser.QCL_SaxXMLParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class XMLGettersSettersGetAllMacAddressTest {

    @Test
    public void collectsNumberedInterfacesInOrderAndTheSingleAddress() {
        String xml = "<QDocRoot><netSetting><MAC0>00:08:9B:AA:BB:01</MAC0><MAC1>00:08:9B:AA:BB:02</MAC1>"
                + "<MAC>00089BAABB01</MAC><other>x</other></netSetting></QDocRoot>";
        XMLGettersSettersGetAllMacAddress pojo = (XMLGettersSettersGetAllMacAddress)
                new QCL_SaxXMLParser(xml, new XMLGettersSettersGetAllMacAddress()).getParseData();

        assertEquals(Arrays.asList("00:08:9B:AA:BB:01", "00:08:9B:AA:BB:02"), pojo.getAllMacAddressList());
        assertEquals("00089BAABB01", pojo.getMacAddress());
    }
}
