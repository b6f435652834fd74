package com.cyveren.common;

import java.util.ArrayList;

public class MessagesManager {
	private static ArrayList<ModifyObserver> observers = new ArrayList<ModifyObserver>();

	public static void showNewMessage() {
		for (int i = 0; i < observers.size(); i++) {
			observers.get(i).onNewMessage();
		}
	}
	
	public static void delete() {
		for (int i = 0; i < observers.size(); i++) {
			observers.get(i).onUnReadMessage();
		}
	}
	

	public static void addObserver(ModifyObserver ob) {
		observers.add(ob);
	}

	public static void deleteObserver(ModifyObserver ob) {
		observers.remove(ob);
	}
}
