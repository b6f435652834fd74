// Stand-in for the Evernote Android SDK (com.evernote), for running this app without it.
package com.evernote.edam.notestore;

import com.evernote.client.oauth.android.EvernoteSession;
import com.evernote.edam.type.Note;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's notes, kept by a stand-in service with no network in NOTES. A token the service did
 * not grant is refused.
 */
public class NoteStore {

	public static final List<Note> NOTES = new ArrayList<Note>();

	public Note createNote(String authToken, Note note) throws Exception {
		if (authToken == null || !EvernoteSession.ACCOUNTS.containsValue(authToken)) {
			throw new Exception("EDAMUserException: AUTH_EXPIRED");
		}
		synchronized (NOTES) {
			NOTES.add(note);
		}
		// The same note comes back, without the guid the service assigns.
		return note;
	}
}
