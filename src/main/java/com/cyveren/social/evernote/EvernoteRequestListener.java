package com.cyveren.social.evernote;

/**
 * Result of the Evernote authorize step. completed() means the user allowed access; the token
 * itself is fetched afterwards with Evernote.isAuthcomplete(). Either call may come from a worker
 * thread.
 */
public interface EvernoteRequestListener {

	void completed();

	void failed();
}
