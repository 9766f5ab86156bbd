/*
 * Holds one device contact: an id, a display name and a list of phone numbers that starts empty
 * and is replaced by reference in set_list.
 */
package com.elsarex.ui.entity;

import java.util.ArrayList;

/**
 * A device contact and its phone numbers.
 */
public class Contact {
	private String _id;
	private String name;
	private ArrayList<String> _list = new ArrayList<String>();

	public void set_id(String id) {
		_id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<String> get_list() {
		return _list;
	}

	public void set_list(ArrayList<String> list) {
		_list = list;
	}
}
