package com.dratavel.search;

/**
 * Failure while adding a contact to the phone's address book.
 */
public class ContactsException extends Exception {
}
