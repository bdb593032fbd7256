/*
 * Reads a vCard file line by line into Contact objects. BEGIN:VCARD starts a new contact, each TEL
 * line adds the text after its last colon as a number, and END:VCARD adds the contact to the
 * result. Every line after the first BEGIN is appended to the latest contact's raw data, including
 * lines between END and the next BEGIN. Any exception is printed and ends parsing, and the
 * contacts completed up to that point are returned.
 */
package com.zendavel.qsync.TOGODrive.phonebook;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class VCardParser {

	public VCardParser() {
		
	}

	public ArrayList<Contact> parse(File vCardFile) {
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		Contact temp = null;
		InputStream is = null;
		try {
			is = new FileInputStream(vCardFile);

			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line = null;

			while ((line = reader.readLine()) != null) {
				// A byte-order mark at the start of the file is not part of the first line.
				if (line.startsWith("\uFEFF")) {
					line = line.substring(1);
				}
				// The match ignores case but must cover the whole line, so surrounding spaces
				// prevent it.
				if(line.equalsIgnoreCase("BEGIN:VCARD")) {
					temp = new Contact();
					temp.setHasBegin(true);
				} else if (
						line.startsWith("VERSION")
						||
						line.startsWith("N") 
						||
						line.startsWith("FN") 
						||
						line.startsWith("X-PHONETIC-LAST-NAME")
						||
						line.startsWith("X-ANDROID-CUSTOM") 
						) {
					// Only kept in the raw data
				} else if(line.startsWith("TEL")){
					// For "TEL;TYPE=CELL:12345" the number stored is "12345". A TEL line before
					// any BEGIN meets a null temp, and the exception ends parsing.
					String[] tel = line.split(":");
					temp.addNumbers(tel[tel.length-1]);
				} else if(line.startsWith("EMAIL")
						||
						line.startsWith("ADR")
						||
						line.startsWith("ORG")
						||
						line.startsWith("TITLE")
						||
						line.startsWith("URL")
						||
						line.startsWith("PHOTO")
						||
						line.startsWith("NOTE")
						||
						line.startsWith("BDAY")
						||
						line.startsWith("X-AIM")
						||
						line.startsWith("X-SIP")						
						){
					// Only kept in the raw data
				}  else if(line.equalsIgnoreCase("END:VCARD")){
					// Only cards that reach END are returned, so a trailing card without END is
					// dropped.
					contacts.add(temp);
					temp.setHasEnd(true);
				}
				
				if (temp != null) {
					// This runs after the branch above, so the BEGIN and END lines are both kept
					// in the raw data.
					temp.appendRawData(line);
				}
			}
			is.close();
			reader.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}catch (NullPointerException ex) {
			ex.printStackTrace();
		}catch(Exception ex){
			ex.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}

		return contacts;
	}
}
