package com.zalmevik.ui.controller.observer;

/**
 * Both digestObserver and removeObserver take the same Observer reference.
 */
public interface Subject {
	
	/**
	 * 添加到消化阵营里面
	 *
	 * @param observer
	 */
	public void digestObserver(Observer observer);
	
	
	/**
	 * 从消化器中摘除
	 *
	 * @param observer
	 */
	public void removeObserver(Observer observer);
	
	
	/**
	 * 通知所有观察器做更新
	 */
	public void notifyObservers(String message);

}
