package com.bribevia.zlogbook;

import android.content.Context;

import com.bribevia.zlogbook.bluetooth.BluetoothCommand;
import com.bribevia.zlogbook.bluetooth.BluetoothDeviceData;
import com.bribevia.zlogbook.data.MessageData;

import java.util.List;

/**
 * Manager for the GUI.
 */
public interface GuiManager {

  /**
   * Show a Toast.
   *
   * @param stringId resource string id.
   * @param varargs format arguments
   */
  public void showToast(final int stringId, final Object... varargs);

  /**
   * Show a Snackbar.
   *
   * @param stringId resource string id.
   * @param varargs format arguments
   */
  public void showSnackBar(final int stringId, final Object... varargs);

  /**
   * Adds a new message to the message list.
   *
   * @param message message to add
   */
  public void addMessage(final MessageData message);

  /**
   * Sends a command.
   *
   * @param bluetoothCommand command to be sent
   */
  public void sendBluetoothCommand(final BluetoothCommand bluetoothCommand);

  /**
   * Sends batch of commands.
   *
   * @param bluetoothCommands commands to be sent
   */
  public void sendBluetoothCommandBatch(final List<BluetoothCommand> bluetoothCommands);

  /**
   * Sends a command.
   *
   * @param bluetoothCommand command to be sent
   */
  public void sendBluetoothCommand(final BluetoothCommand bluetoothCommand, BluetoothDeviceData selectedDeviceHint);

  /**
   * Sends batch of commands.
   *
   * @param bluetoothCommands commands to be sent
   */
  public void sendBluetoothCommandBatch(final List<BluetoothCommand> bluetoothCommands, BluetoothDeviceData selectedDeviceHint);


  /**
   * Updates the UI of a set of views.
   */
  public void updateView();

  /**
   * ActionBarManager casts its GuiManager to ViewModelStoreOwner and calls getViewModelStore on
   * it. An implementation handed to it must also be a ViewModelStoreOwner, or the cast throws at
   * the first device selection.
   */
  Context getContext();
}
