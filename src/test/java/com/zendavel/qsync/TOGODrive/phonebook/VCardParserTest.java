/*
 * Tests VCardParser.parse on vCard files written to a temporary folder. The tests check which
 * BEGIN/END blocks become contacts, which TEL values land in each contact's number list, and how
 * each contact's raw text starts and ends. They also expect a leading blank line or byte order
 * mark to keep the cards, and a missing file to give an empty list.
 */
package com.zendavel.qsync.TOGODrive.phonebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VCardParserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void parsesCompleteCardsAndTheirNumbers() throws Exception {
        // The file holds three blocks: two closed by END:VCARD, one of them opened in lower case,
        // and a third that stops before any END line.
        File f = tmp.newFile("contacts.vcf");
        Files.write(f.toPath(), ("BEGIN:VCARD\nFN:Ann\nTEL;TYPE=CELL:12345\nTEL:678\nEND:VCARD\n"
                + "begin:vcard\nFN:Bob\nEND:VCARD\n"
                + "BEGIN:VCARD\nFN:Cut off\nTEL:999\n").getBytes(StandardCharsets.UTF_8));

        ArrayList<Contact> contacts = new VCardParser().parse(f);

        // Only the two closed blocks count, so the test expects a lower-case begin still to open a
        // card and an unterminated last card to be dropped.
        assertEquals(2, contacts.size());
        // TEL values are expected in file order with everything up to the colon removed, so the
        // TYPE=CELL parameter does not reach the number.
        assertEquals("12345", contacts.get(0).getNumbers().get(0));
        assertEquals("678", contacts.get(0).getNumbers().get(1));
        assertTrue(contacts.get(0).getRawData().startsWith("BEGIN:VCARD\nFN:Ann\n"));
        // The second card is the lower-case one; its raw data still ends with the upper-case END
        // line, and without a TEL line its number list is empty rather than missing.
        assertTrue(contacts.get(1).getRawData().endsWith("END:VCARD\n"));
        assertEquals(0, contacts.get(1).getNumbers().size());
    }

    @Test
    public void aLeadingBlankLineOrByteOrderMarkKeepsTheCards() throws Exception {
        File blank = tmp.newFile("blank.vcf");
        Files.write(blank.toPath(), "\nBEGIN:VCARD\nFN:Ann\nTEL:12345\nEND:VCARD\n".getBytes(StandardCharsets.UTF_8));
        File bom = tmp.newFile("bom.vcf");
        Files.write(bom.toPath(), "\uFEFFBEGIN:VCARD\nFN:Bob\nTEL:678\nEND:VCARD\n".getBytes(StandardCharsets.UTF_8));

        ArrayList<Contact> fromBlank = new VCardParser().parse(blank);
        ArrayList<Contact> fromBom = new VCardParser().parse(bom);

        assertEquals(1, fromBlank.size());
        assertEquals("12345", fromBlank.get(0).getNumbers().get(0));
        assertEquals(1, fromBom.size());
        assertEquals("678", fromBom.get(0).getNumbers().get(0));
        assertTrue(fromBom.get(0).getRawData().startsWith("BEGIN:VCARD\n"));
    }

    @Test
    public void missingFileGivesNoContacts() {
        // The file is never created, so parse is expected to return an empty list instead of
        // throwing.
        assertEquals(0, new VCardParser().parse(new File(tmp.getRoot(), "none.vcf")).size());
    }
}
