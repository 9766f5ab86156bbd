/*
 * Reads the device's contacts through the activity's content resolver and looks up a contact name
 * for a phone number. getContacts and getAllContactTels each walk a table of people, run one phone
 * query per person, keep only people with at least one non-blank number, and use the first number
 * as the name when the stored name is blank. getContactName calls getAllContactTels on every
 * lookup and scans the result in order.
 */
package com.elsarex.ui.common;

import android.app.Activity;
import android.database.Cursor;
import android.provider.Contacts;
import android.provider.Contacts.People;
import android.provider.Contacts.Phones;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.elsarex.ui.entity.Contact;

import java.util.ArrayList;
import java.util.List;

public class ContactUtils {
	public static String EMPTY = "empty";
	
	/**
	 * Returns the name of the first contact with a number equal to address, or "" when none match;
	 * address must be non-null. A leading +86 is stripped from both sides, but dashes are removed
	 * only from stored numbers, so "+8613812345678" matches a stored "138-1234-5678" while an
	 * address with dashes matches nothing.
	 */
	public static String getContactName(String address,
			Activity activity) {
		String strName = "";
		// The whole contact list is rebuilt for each call, costing one phone query per person.
		ArrayList<Contact> list = getAllContactTels(activity);
		// Numbers are compared without the +86 country prefix and without dashes
		if(address.startsWith("+86")){
			address = address.substring("+86".length(), address.length());
		}
		if(list != null && list.size() >0){
			 for (Contact contact : list) {
					List<String> strTels = contact.get_list();
					for(String str : strTels){
						
						// Stripping +86 before removing dashes still works for "+86-138...", since
						// the leftover leading dash is removed next.
						if(str.startsWith("+86")){
							str = str.substring("+86".length(), str.length());
						}
						str = str.replaceAll("-", "");
						if(address.equalsIgnoreCase(str)){
							return contact.getName();
						}
					}
			}
		}
	
		return strName;
	}

	/**
	 * Uses the ContactsContract tables and, unlike getAllContactTels, never sets the contact id.
	 */
	public static ArrayList<Contact> getContacts(Activity activity) {
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		Cursor cur = activity.getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		// An empty result leaves moveToFirst false, so an empty list is returned.
		if (cur.moveToFirst()) {
			int idColumn = cur.getColumnIndex(ContactsContract.Contacts._ID);
			int displayNameColumn = cur
					.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

			do {
				Contact contact = new Contact();
				// Get the field values
				String contactId = cur.getString(idColumn);
				String contactDisplayName = cur.getString(displayNameColumn);
				// Get Phone Numbers
				boolean hasPhone = cur
						.getInt(cur
								.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0;
				ArrayList<String> arrayPhones = new ArrayList<String>();
				// The phone query runs only when the HAS_PHONE_NUMBER flag is above zero, and its
				// selection is built by joining the id into the string.
				if (hasPhone) {
					Cursor phones = activity.getContentResolver().query(
							Phone.CONTENT_URI, null,
							Phone.CONTACT_ID + " = " + contactId, null,
							null);
					if (phones.moveToFirst()) {
						do {
							String phoneNumber = phones.getString(phones
									.getColumnIndex(Phone.NUMBER));
							if (phoneNumber != null
									&& phoneNumber.trim().length() > 0) {
								arrayPhones.add(phoneNumber);
							}
						} while (phones.moveToNext());
					}
					phones.close();
				}
				// People without any non-blank number are dropped.
				if (arrayPhones.size() != 0) {
					// The empty branch keeps a non-blank display name; otherwise the first number
					// becomes the name, so a blank name with numbers ["555", "666"] gives "555".
					if (contactDisplayName != null
							&& contactDisplayName.trim().length() != 0) {
					} else {
						contactDisplayName = arrayPhones.get(0);
					}
					contact.setName(contactDisplayName);
					contact.set_list(arrayPhones);
					contacts.add(contact);
				}

			} while (cur.moveToNext());
		}
		cur.close();
		return contacts;
	}

	/**
	 * Same result shape from the older Contacts and People tables; moveToNext starts before the
	 * first row, so an empty table gives an empty list.
	 */
	public static ArrayList<Contact> getAllContactTels(Activity activity) {

		ArrayList<Contact> list = new ArrayList<Contact>();

		Cursor people = activity.getContentResolver().query(People.CONTENT_URI,
				null, null, null, null);

		while (people.moveToNext()) {

			Contact contact = new Contact();

			int nameFieldColumnIndex = people.getColumnIndex(People.NAME);
			String contact_name = people.getString(nameFieldColumnIndex);

			int idColumnIndex = people.getColumnIndex(People._ID);
			String contact_id = people.getString(idColumnIndex);
			// The id is set before filtering, but the contact is kept only if it has numbers.
			contact.set_id(contact_id);

			Cursor phones = activity.getContentResolver().query(
					Contacts.Phones.CONTENT_URI, null,
					Contacts.Phones.PERSON_ID + "=" + contact_id, null, null);

			ArrayList<String> arrayPhones = new ArrayList<String>();
			while (phones.moveToNext()) {

				int phoneFieldColumnIndex = phones
						.getColumnIndex(Phones.NUMBER);

				String phoneNumber = phones.getString(phoneFieldColumnIndex);

				if (phoneNumber != null && phoneNumber.trim().length() > 0) {

					arrayPhones.add(phoneNumber);
				}
			}
			// Each person's phone cursor is closed before the next person is read.
			phones.close();

			if (arrayPhones.size() != 0) {
				if (contact_name == null || contact_name.trim().length() == 0) {
					contact_name = arrayPhones.get(0);
				}
				contact.setName(contact_name);
				contact.set_list(arrayPhones);

				list.add(contact);
			}
		}
		people.close();

		return list;

	}
}
