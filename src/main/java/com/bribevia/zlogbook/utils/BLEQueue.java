/*
 * Serializes Bluetooth GATT requests as a blocking producer/consumer queue. The add methods append
 * a write, read or notification item to the tail and wake one waiting thread, while getNextItem
 * hands out items from the head in arrival order.
 */
package com.bribevia.zlogbook.utils;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.LinkedList;

public class BLEQueue {

    // Requests are encoded as integers. Default writes are identified with value 0:
    public static final int ITEM_TYPE_WRITE=0;
    public static final int ITEM_TYPE_READ=1;
    public static final int ITEM_TYPE_NOTIFICATION=2;

    private boolean terminate=false;
    private LinkedList<QueueItem> queueItems;

    public BLEQueue(){;
        queueItems=new LinkedList<>();
    }

    public synchronized void addNotification(BluetoothGattCharacteristic target){
        // The write type is reset to default on the characteristic itself before the item is
        // queued.
        target.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        QueueItem item=new QueueItem();
        item.itemType=ITEM_TYPE_NOTIFICATION;
        item.characteristic=target;
        queueItems.addLast(item);
        notify();
    }

    public synchronized void addRead(BluetoothGattCharacteristic target){
        QueueItem item=new QueueItem();
        item.itemType=ITEM_TYPE_READ;
        item.characteristic=target;
        queueItems.addLast(item);
        notify();
    }

    public synchronized void addWrite(BluetoothGattCharacteristic target, byte[] value){
        QueueItem item=new QueueItem();
        item.itemType=ITEM_TYPE_WRITE;
        item.characteristic=target;
        item.data=value;
        queueItems.addLast(item);
        notify();
    }


    /**
     * Blocks while the queue is empty and terminate has not been called. An interrupt is only
     * logged, so the wait resumes. Pending items still drain after terminate, and then null is
     * returned.
     */
    public synchronized QueueItem getNextItem(){
        while((queueItems.size()==0) && (!terminate)){
            try {
                wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
        return queueItems.pollFirst();
    }

    public synchronized void terminate(){
        terminate=true;
        notify();
    }

}
