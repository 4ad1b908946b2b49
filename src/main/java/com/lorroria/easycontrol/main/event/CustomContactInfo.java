/*
 * An immutable record of one recent contact, set once by the constructor and read through getters;
 * RootView lays these out on the contacts panel's nine-cell pages.
 */
package com.lorroria.easycontrol.main.event;

/**
 * A recently contacted person: the contact's name, id and photo id (0 when there is no photo).
 */
public class CustomContactInfo {

	private final String name;
	private final long contactId;
	private final long photoId;

	public CustomContactInfo(String name, long contactId, long photoId) {
		this.name = name;
		this.contactId = contactId;
		this.photoId = photoId;
	}

	public String getName() {
		return name;
	}

	public long getContactId() {
		return contactId;
	}

	public long getPhotoId() {
		return photoId;
	}
}
