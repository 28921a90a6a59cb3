/*
 * Builds one MessageListAdapter from every stored message in the constructor and wraps it in a
 * LiveData that nothing here reassigns. Later changes to the list happen inside that adapter
 * object, not through new values.
 */
package com.bribevia.zlogbook.viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.bribevia.zlogbook.MainActivity;
import com.bribevia.zlogbook.adapters.MessageListAdapter;

/**
 * The message list shown by MessageFragment. The adapter is filled from the database when the view
 * model is created, so it has a value before any view observes it. MainActivity.messagesDb must
 * be open by then.
 */
public class MessagesViewModel extends ViewModel {

	private final MutableLiveData<MessageListAdapter> adapter;

	public MessagesViewModel() {
		MessageListAdapter messageListAdapter = new MessageListAdapter();
		// Messages are added one by one, in the order getMessages yields them, on the thread that
		// creates the view model.
		MainActivity.messagesDb.getMessages().forEach(messageListAdapter::add);
		// Created with an initial value, so getValue is non-null from the start.
		adapter = new MutableLiveData<>(messageListAdapter);
	}

	public LiveData<MessageListAdapter> getAdapter() {
		return adapter;
	}
}
