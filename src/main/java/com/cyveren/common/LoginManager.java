package com.cyveren.common;

import java.util.ArrayList;

public class LoginManager {
	private static ArrayList<LoginObserver> observers = new ArrayList<LoginObserver>();

	public static void logOutManager() {
		for (int i = 0; i < observers.size(); i++) {
			observers.get(i).logOut();
		}
	}
	
	public static void logInManager() {
		for (int i = 0; i < observers.size(); i++) {
			observers.get(i).logIn();
		}
	}

	public static void addObserver(LoginObserver ob) {
		observers.add(ob);
	}

	public static void removeObserver(LoginObserver ob) {
		observers.remove(ob);
	}
}
