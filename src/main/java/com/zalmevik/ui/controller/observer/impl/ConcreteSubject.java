/*
 * Holds observers without duplicates and passes each notified message to every observer registered
 * when notifyObservers starts.
 */
package com.zalmevik.ui.controller.observer.impl;

import com.zalmevik.ui.controller.observer.Observer;
import com.zalmevik.ui.controller.observer.Subject;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the registered observers and hands each notified message to all of them.
 */
public class ConcreteSubject implements Subject {

	private List<Observer> observers = new ArrayList<Observer>();

	@Override
	public void digestObserver(Observer observer) {
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
	}

	@Override
	public void removeObserver(Observer observer) {
		observers.remove(observer);
	}

	@Override
	public void notifyObservers(String message) {
		// Iterates over a copy, so an observer may add or remove observers inside update without
		// breaking the loop.
		for (Observer observer : new ArrayList<Observer>(observers)) {
			observer.update(message);
		}
	}
}
