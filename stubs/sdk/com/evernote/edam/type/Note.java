// Stand-in for the Evernote Android SDK (com.evernote), for running this app without it.
package com.evernote.edam.type;

import java.util.ArrayList;
import java.util.List;

/**
 * A note: its title, its ENML content and the files (resources) the content shows.
 */
public class Note {

	private String title;
	private String content;
	private List<Resource> resources = new ArrayList<Resource>();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void addToResources(Resource resource) {
		resources.add(resource);
	}
}
