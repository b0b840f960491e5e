/*
 * Keeps BLE devices connected across link drops and adapter power cycles, runs filtered LE scans
 * and serialises GATT operations for each device. While scanning, scanCallback parses each
 * advertisement's service UUIDs, filters them and hands the per-address StableBleDevice from
 * deviceFor to the ScanListener. After attachCallback, requestConnect leads to connect and
 * openGatt, and the system then drives GattCallback, which updates the device's connection fields
 * and calls the overridable hooks. Reads and writes go through enqueueWrite and run one at a time.
 * adapterReceiver closes GATT objects when the adapter goes off and restarts scanning and wanted
 * connections one second after it is back on.
 */
package io.selrera.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

final class StableBle {
	/**
	 * onDeviceFound is called for each advertisement that passes the UUID filter; canScan is
	 * asked, after the adapter refuses to start a scan, whether to retry.
	 */
	abstract static class ScanListener {

		public abstract void onDeviceFound(StableBleDevice device, int rssi, String advertisedName);

		public abstract boolean canScan();

	}

	/**
	 * Lets a reconnect task run at most once, even if both the timer and disconnectReceiver invoke
	 * it.
	 */
	abstract class ScheduledTask extends TimerTask {

		boolean cancelled;

		public abstract void runTask();

		@Override
		public final void run() {
			// The task's own monitor makes the cancelled check and runTask atomic, so a second
			// caller waits and then sees cancelled set.
			synchronized (this) {
				if (!cancelled) {
					runTask();
				}
			}
		}
	}

	/**
	 * attribute is a characteristic or a descriptor; for a characteristic, null data queues a read
	 * instead of a write.
	 */
	protected static class GattQueueItem {
		Object attribute;
		byte[] data;
	}

	/**
	 * One instance per remote address, created by deviceFor; most connection fields change only
	 * while its monitor is held.
	 */
	final class StableBleDevice {
		protected StableBle owner;
		/**
		 * Holds BluetoothGatt STATE_ constants, set by connect, by GattCallback and by
		 * adapterReceiver.
		 */
		protected int connectionState;
		/**
		 * The caller's wish to be connected; kept across adapter off and on so the connection is
		 * restored afterwards.
		 */
		protected boolean wantConnected;
		protected BluetoothGatt gatt;
		/**
		 * Set when a connection completes while paused, so the next disconnect event just marks
		 * the device disconnected without calling onIdle.
		 */
		protected boolean reconnectPending;
		/**
		 * True from scheduleReconnect until its task runs; while set, requestConnect and the
		 * adapter restore start no connection.
		 */
		protected boolean paused;
		protected ScheduledTask cancelTask;
		protected BluetoothDevice bluetoothDevice;
		protected GattCallback callback;
		/**
		 * Replaced with a fresh list on each successful unpaused connection, which drops items
		 * queued for the previous link.
		 */
		protected LinkedList<GattQueueItem> queue;
		protected boolean busy;
		/**
		 * Set to 2000 on each unpaused connection; scheduleReconnect waits twice this plus 100 ms,
		 * 4100 ms in that case.
		 */
		int timeout;

		/**
		 * Drops the request unless the link is connected. For a characteristic, null data means a
		 * read. Any other attribute is cast to a descriptor and written.
		 */
		final synchronized void enqueueWrite(Object attribute, byte[] data) {
			if (connectionState != BluetoothGatt.STATE_CONNECTED || attribute == null) {
				return;
			}
			// Completion callbacks take this same queue monitor rather than the device's, so it is
			// what keeps busy and the queue consistent between the two.
			synchronized (queue) {
				GattQueueItem item = new GattQueueItem();
				item.attribute = attribute;
				item.data = data;
				queue.add(item);
				processQueue();
			}
		}

		/**
		 * Only one GATT operation is in flight at a time. busy is cleared by the operation's
		 * completion callback, whatever its status, or at once when the operation is refused.
		 */
		private void processQueue() {
			if (!busy) {
				// An empty queue yields null and leaves busy false, so the next enqueue starts at
				// once.
				GattQueueItem item = queue.pollFirst();
				if (item != null) {
					busy = true;
					boolean started;
					if (item.attribute instanceof BluetoothGattCharacteristic) {
						BluetoothGattCharacteristic c = (BluetoothGattCharacteristic) item.attribute;
						if (item.data != null) {
							// The write sends the characteristic's stored value, so it must be set
							// first.
							c.setValue(item.data);
							started = gatt.writeCharacteristic(c);
						} else {
							started = gatt.readCharacteristic(c);
						}
					} else {
						BluetoothGattDescriptor d = (BluetoothGattDescriptor) item.attribute;
						d.setValue(item.data);
						started = gatt.writeDescriptor(d);
					}
					// A refused operation gets no completion callback.
					if (!started) {
						busy = false;
						// Moves on to the next item; each refused item in a row adds one level of
						// recursion.
						processQueue();
					}
				}
			}
		}

		/**
		 * Returns false only when the adapter is off or a disable and re-enable cycle is pending;
		 * a failed attempt still returns true after reporting -3, -4 or -5 through onDisconnected.
		 * All callers shown hold the device monitor.
		 */
		private boolean connect() {
			if (owner.reenableAfterDisable || !owner.adapter.isEnabled()) {
				return false;
			}
			// An existing object is reconnected in place rather than replaced.
			if (gatt != null) {
				if (!gatt.connect()) {
					wantConnected = false;
					callback.onDisconnected(-3);
					return false;
				}
				connectionState = BluetoothGatt.STATE_CONNECTING;
			} else {
				// Two out-parameters filled by openGatt: whether an object was made, and whether
				// its connect call was accepted.
				boolean[] outcome = new boolean[2];
				gatt = openGatt(callback, outcome);
				if (gatt == null) {
					wantConnected = false;
					callback.onDisconnected(-4);
				} else if (!outcome[1]) {
					gatt = null;
					wantConnected = false;
					callback.onDisconnected(-5);
				} else {
					connectionState = BluetoothGatt.STATE_CONNECTING;
				}
			}
			return true;
		}

		/**
		 * outcome[0] tells whether a gatt object was produced. outcome[1] tells whether its connect call was
		 * accepted. The reflective path builds an auto-connecting BluetoothGatt by hand. Any
		 * reflection failure falls through to the public connectGatt with autoConnect set to true.
		 */
		private BluetoothGatt openGatt(BluetoothGattCallback callback, boolean[] outcome) {
			try {
				// Reaches the system GATT service object through non-public getters on the adapter
				// and its manager.
				Method getBluetoothManager = owner.adapter.getClass().getDeclaredMethod("getBluetoothManager");
				getBluetoothManager.setAccessible(true);
				Object bluetoothManager = getBluetoothManager.invoke(owner.adapter);
				Method getBluetoothGatt = bluetoothManager.getClass().getDeclaredMethod("getBluetoothGatt");
				getBluetoothGatt.setAccessible(true);
				Object bluetoothGatt = getBluetoothGatt.invoke(bluetoothManager);
				// A missing service object ends here with null, without trying the public
				// connectGatt.
				if (bluetoothGatt == null) {
					outcome[0] = false;
					return null;
				}
				// Uses the first declared constructor and picks its argument list by parameter
				// count alone.
				Constructor<?> constructor = BluetoothGatt.class.getDeclaredConstructors()[0];
				constructor.setAccessible(true);
				BluetoothGatt gatt;
				if (constructor.getParameterTypes().length == 4) {
					gatt = (BluetoothGatt) constructor.newInstance(owner.context, bluetoothGatt, bluetoothDevice, 0);
				} else {
					gatt = (BluetoothGatt) constructor.newInstance(owner.context, bluetoothGatt, bluetoothDevice);
				}
				// autoConnect is set on the object before the hidden connect(Boolean, callback) is
				// invoked.
				Field mAutoConnect = gatt.getClass().getDeclaredField("mAutoConnect");
				mAutoConnect.setAccessible(true);
				mAutoConnect.setBoolean(gatt, true);
				Method connect = gatt.getClass().getDeclaredMethod("connect", Boolean.class, BluetoothGattCallback.class);
				connect.setAccessible(true);
				boolean ok = (Boolean) connect.invoke(gatt, true, callback);
				outcome[0] = true;
				outcome[1] = ok;
				// The closed object is still returned. connect() then sees outcome[1] false, reports -5
				// and drops it.
				if (!ok) {
					gatt.close();
				}
				return gatt;
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
			// connectGatt reports no separate acceptance, so a returned object counts as accepted.
			outcome[0] = true;
			outcome[1] = true;
			BluetoothGatt gatt = bluetoothDevice.connectGatt(owner.context, true, callback);
			if (gatt == null) {
				outcome[0] = false;
			}
			return gatt;
		}

		/**
		 * Pauses the device and schedules a one-shot task: 300 ms if still connecting, else
		 * timeout * 2 + 100 ms, which is 100 ms if no connection has completed yet, since timeout
		 * is only set then.
		 */
		private void scheduleReconnect() {
			paused = true;
			// Inside the anonymous task, this is the task, so the device is captured for the
			// locking below.
			final StableBleDevice self = this;
			cancelTask = new ScheduledTask() {

				@Override
				public void runTask() {
					// Marks the task spent before doing any work, so a later run through
					// disconnectReceiver or the timer does nothing.
					synchronized (this) {
						cancelled = true;
						cancel();
					}
					synchronized (self) {
						// An attempt still connecting when the pause ends is treated as lost, so
						// the check below can start a new one.
						if (connectionState == BluetoothGatt.STATE_CONNECTING) {
							connectionState = BluetoothGatt.STATE_DISCONNECTED;
						}
						paused = false;
						if (wantConnected && connectionState == BluetoothGatt.STATE_DISCONNECTED) {
							connect();
						}
					}
				}
			};
			owner.timer.schedule(cancelTask, connectionState == BluetoothGatt.STATE_CONNECTING ? 300 : timeout * 2 + 100);
		}

		public final String getAddress() {
			return bluetoothDevice.getAddress();
		}

		/**
		 * A callback can be bound to one device only; returns false if it already has one.
		 * requestConnect does nothing until a callback is attached.
		 */
		public final synchronized boolean attachCallback(GattCallback callback) {
			if (callback.device != null) {
				return false;
			}
			this.callback = callback;
			this.callback.device = this;
			return true;
		}

		public final String getName() {
			return bluetoothDevice.getName();
		}

		/**
		 * Calls the hidden removeBond method by reflection; any failure is only printed.
		 */
		public final void removeBond() {
			try {
				Method m = bluetoothDevice.getClass().getMethod("removeBond");
				m.invoke(bluetoothDevice);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}

		public final void requestConnect() {
			synchronized (this) {
				if (callback != null) {
					// While the adapter is off or still settling after power-on, only the wish is
					// recorded; the adapter's ON handling connects later.
					if (owner.state == StableBle.STATE_TURNING_ON || owner.state == StableBle.STATE_OFF || !owner.adapter.isEnabled()) {
						wantConnected = true;
					} else {
						// Repeated requests while already wanted do nothing.
						if (!wantConnected) {
							wantConnected = true;
							// While paused, the scheduled task connects when it runs, since
							// wantConnected is now set.
							if (connectionState == BluetoothGatt.STATE_DISCONNECTED && !paused) {
								connect();
							}
						}
					}
				}
			}
		}

		/**
		 * The gatt object is kept so connect can reuse it; the pause that follows ends without
		 * reconnecting because the wish is cleared. While already paused, only the wish is
		 * cleared.
		 */
		public final void disconnect() {
			synchronized (this) {
				wantConnected = false;
				if (!paused) {
					if (connectionState == BluetoothGatt.STATE_CONNECTED || connectionState == BluetoothGatt.STATE_CONNECTING) {
						gatt.disconnect();
						scheduleReconnect();
					}
				}
			}
		}

		/**
		 * After close, the next connect has no object to reuse and builds a new one through
		 * openGatt.
		 */
		public final void close() {
			synchronized (this) {
				if (gatt != null) {
					gatt.close();
					gatt = null;
					wantConnected = false;
					connectionState = BluetoothGatt.STATE_DISCONNECTED;
					scheduleReconnect();
				}
			}
		}

		public final int getConnectionState() {
			return connectionState;
		}

		public final BluetoothGatt getGatt() {
			return gatt;
		}

	}

	/**
	 * Base class for apps: the final overrides keep the device state and queue in step, and the
	 * empty hooks are for subclasses. device is set by attachCallback.
	 */
	static class GattCallback extends BluetoothGattCallback {

		private StableBleDevice device;

		@Override
		public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			synchronized (device) {
				// Events from an object that is no longer the device's current one, such as one
				// that was closed and dropped, are ignored.
				if (device.gatt != gatt) {
					return;
				}
				if (newState == BluetoothGatt.STATE_CONNECTED) {
					if (status == BluetoothGatt.GATT_SUCCESS) {
						device.connectionState = BluetoothGatt.STATE_CONNECTED;
						// A connection that completes while paused gets no queue reset and no
						// onConnected; it is only noted for the next disconnect event.
						if (!device.paused) {
							device.queue = new LinkedList<StableBle.GattQueueItem>();
							device.busy = false;
							device.timeout = 2000;
							onConnected();
						} else {
							device.reconnectPending = true;
						}
						if (!device.wantConnected) {
						}
					} else {
						// A failed connection clears the wish, so no reconnect follows, and the
						// status goes to onDisconnected.
						device.connectionState = BluetoothGatt.STATE_DISCONNECTED;
						device.wantConnected = false;
						onDisconnected(status);
					}
				}
				if (newState == BluetoothGatt.STATE_DISCONNECTED) {
					// Only a drop from a connected state changes connectionState here; unpaused,
					// it becomes CONNECTING without any new connect call.
					if (device.connectionState == BluetoothGatt.STATE_CONNECTED) {
						if (device.reconnectPending) {
							device.connectionState = BluetoothGatt.STATE_DISCONNECTED;
							device.reconnectPending = false;
						} else {
							if (!device.paused) {
								device.connectionState = BluetoothGatt.STATE_CONNECTING;
								onIdle();
							} else {
								device.connectionState = BluetoothGatt.STATE_DISCONNECTED;
								onIdle();
							}
						}
					} else if (device.owner.adapter.isEnabled()) {
						onIdle();
					}
				}
			}
		}

		public void onOperationComplete(BluetoothGattCharacteristic characteristic, int status) {
		}

		public void onConnected() {
		}

		public void onReadComplete(BluetoothGattCharacteristic characteristic, int status) {
		}

		public void onDisconnected(int reason) {
		}

		public void onIdle() {
		}

		@Override
		public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Every completed write advances the queue. The completion hook is called for every
			// status.
			synchronized (device.queue) {
				device.busy = false;
				device.processQueue();
			}
			if (status != BluetoothGatt.GATT_SUCCESS) {
				char[] d = "0123456789abcdef".toCharArray();
				byte[] bytes = characteristic.getValue();
				int count = characteristic.getValue().length;
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < count; i++) {
					sb.append(i == 0 ? "" : ",");
					sb.append(d[(bytes[i] & 0xff) >> 4]);
					sb.append(d[bytes[i] & 0xf]);
				}
			}
			onOperationComplete(characteristic, status);
		}

		@Override
		public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// The read hook runs only while the connection is still wanted, but the queue advances
			// either way.
			synchronized (device.queue) {
				device.busy = false;
				device.processQueue();
			}
			if (device.wantConnected) {
				onReadComplete(characteristic, status);
			}
		}

		@Override
		public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			synchronized (device.queue) {
				device.busy = false;
				device.processQueue();
			}
		}

	}

	/**
	 * Receives the raw BluetoothAdapter state after adapterReceiver has handled it.
	 */
	static abstract class StateListener {
		public abstract void onStateChanged(int newState);
	}

	protected static final int STATE_IDLE = 0;
	/**
	 * Covers both the adapter's TURNING_ON and the one-second wait after ON; STATE_IDLE follows
	 * once restore is done.
	 */
	protected static final int STATE_TURNING_ON = 1;
	protected static final int STATE_ON = 2;
	protected static final int STATE_OFF = 3;
	private static final boolean isSamsung = Build.MODEL.startsWith("SM-");
	/**
	 * Keyed by getAddress; this monitor is always taken before any device monitor, never the other
	 * way round.
	 */
	protected final HashMap<String, StableBleDevice> devices = new HashMap<String, StableBleDevice>();
	/**
	 * One timer thread runs both reconnect tasks and disconnect follow-ups.
	 */
	private final Timer timer = new Timer();
	StateListener stateListener;
	/**
	 * scanning is the caller's request, and scanActive whether the adapter actually accepted
	 * startLeScan; both change under scanCallback's monitor.
	 */
	boolean scanning;
	/**
	 * Read by scanCallback without a lock; startScan stores a copy of the caller's array.
	 */
	private volatile UUID[] scanUuids;
	private ScanListener scanListener;
	protected volatile int state;
	protected BluetoothManager manager;
	protected BluetoothAdapter adapter;
	protected Context context;
	/**
	 * Set by disableBluetooth; while set, connect refuses, and the STATE_OFF handling clears it
	 * and turns the adapter back on.
	 */
	protected boolean reenableAfterDisable;

	private boolean scanActive;

	/**
	 * Returns the same object for an address on every scan, so connection state survives; new ones
	 * have no callback yet.
	 */
	private StableBleDevice deviceFor(BluetoothDevice bluetoothDevice) {
		synchronized (devices) {
			StableBleDevice device = devices.get(bluetoothDevice.getAddress());
			if (device == null) {
				device = new StableBleDevice();
				device.owner = this;
				device.bluetoothDevice = bluetoothDevice;
				devices.put(bluetoothDevice.getAddress(), device);
			}
			return device;
		}
	}

	public StableBle(Context context) {
		state = STATE_IDLE;
		manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		adapter = manager.getAdapter();
		this.context = context;

		// register adapter state and ACL disconnect receivers
		context.registerReceiver(adapterReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		context.registerReceiver(disconnectReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
	}

	/**
	 * Callers hold scanCallback's monitor. A refused start is retried after 300 ms on a new thread
	 * if canScan allows it, but only while scanning is still wanted, not yet active and the
	 * adapter is on; otherwise scanning is given up.
	 */
	private void startLeScan() {
		if (adapter.startLeScan(scanCallback)) {
			scanActive = true;
		} else {
			if (scanListener.canScan()) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						synchronized (scanCallback) {
							if (scanning && !scanActive && adapter.isEnabled()) {
								startLeScan();
							}
						}
					}
				}).start();
			} else {
				scanActive = false;
				scanning = false;
			}
		}
	}

	/**
	 * Runs only while scanning; filters by the requested service UUIDs before reporting the
	 * device.
	 */
	private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			if (scanning) {
				String advertisedName = null;
				UUID[] uuids;
				// Without a filter every advertisement is reported and the name is never parsed,
				// so it stays null.
				if ((uuids = scanUuids) != null) {
					List<UUID> advertisedServices = new ArrayList<UUID>();
					// parse scan record
					for (int i = 0; i < scanRecord.length - 2;) {
						int recs = scanRecord[i++] & 0x7f;
						if (recs == 0) {
							break;
						}
						recs += i;
						// A structure running past the record ends parsing, keeping what was found
						// so far.
						if (recs > scanRecord.length) {
							break;
						}
						switch (scanRecord[i++]) {
						case 2:
						case 3:
							// 16 bit uuids
							for (int j = i; j + 1 < recs; j += 2) {
								// 16-bit UUIDs are little-endian and expanded into the Bluetooth
								// base UUID: bytes 0d 18 give
								// 0000180d-0000-1000-8000-00805f9b34fb.
								advertisedServices.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", (scanRecord[j] & 0xff) | (scanRecord[j + 1] & 0xff) << 8)));
							}
							break;
						case 6:
						case 7:
							// 128 bit uuids
							for (int j = i; j + 15 < recs; j += 16) {
								// 128-bit UUIDs are stored little-endian, so their bytes are
								// printed in reverse.
								advertisedServices.add(UUID.fromString(String.format("%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x", scanRecord[j + 15], scanRecord[j + 14], scanRecord[j + 13], scanRecord[j + 12], scanRecord[j + 11], scanRecord[j + 10], scanRecord[j + 9], scanRecord[j + 8], scanRecord[j + 7], scanRecord[j + 6], scanRecord[j + 5], scanRecord[j + 4], scanRecord[j + 3],
										scanRecord[j + 2], scanRecord[j + 1], scanRecord[j])));
							}
							break;
						case 9:
							// complete name
							char[] text = new char[recs - i];
							for (int j = i; j < recs; j++) {
								// Each byte becomes one char, so a multi-byte UTF-8 name is not
								// decoded.
								text[j - i] = (char) scanRecord[j];
							}
							advertisedName = new String(text);
							break;
						}
						i = recs;
					}
					// Every requested UUID must appear among the advertised ones: filter {A, B}
					// against advertised {A} gives count 1 < 2, and the device is dropped.
					int count = 0;
					for (UUID uuid : uuids) {
						for (UUID advertised : advertisedServices) {
							if (uuid.equals(advertised)) {
								count++;
								break;
							}
						}
					}
					if (count < uuids.length) {
						return;
					}
				}
				// The listener runs on the scan callback's thread.
				StableBleDevice stableDevice = deviceFor(device);
				scanListener.onDeviceFound(stableDevice, rssi, advertisedName);
			}
		}
	};

	public final StableBleDevice deviceByAddress(String addr) {
		// getRemoteDevice accepts only upper-case addresses.
		addr = addr.toUpperCase();
		return deviceFor(adapter.getRemoteDevice(addr));
	}

	/**
	 * The adapter is only told to stop while enabled, but scanning is cleared in any case, so
	 * neither a pending retry nor the power-on restore restarts it.
	 */
	public final void stopScan() {
		synchronized (scanCallback) {
			if (scanning) {
				if (adapter.isEnabled()) {
					adapter.stopLeScan(scanCallback);
					this.scanActive = false;
				}
			}
			this.scanning = false;
		}
	}

	/**
	 * The filter is replaced even during a scan, but the listener only when a new scan starts.
	 * With the adapter off, only the request is recorded and the power-on handling starts it.
	 */
	public final void startScan(ScanListener listener, UUID[] uuids) {
		synchronized (scanCallback) {
			this.scanUuids = uuids == null ? null : uuids.clone();
			if (!scanning) {
				scanListener = listener;
				scanning = true;
				if (adapter.isEnabled()) {
					startLeScan();
				}
			}
		}
	}

	/**
	 * On a link drop for a known device, runs its pending reconnect task after 100 ms instead of
	 * waiting its full delay; a task that already ran is skipped.
	 */
	private BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String addr = ((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)).getAddress();
			synchronized (devices) {
				final StableBleDevice device = devices.get(addr);
				if (device != null) {
					timer.schedule(new TimerTask() {

						@Override
						public void run() {
							if (device.cancelTask != null && !device.cancelTask.cancelled) {
								device.cancelTask.run();
							}
						}
					}, 100);
				}
				return;
			}
		}
	};

	private BroadcastReceiver adapterReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
				switch (newState) {
				// Every GATT object is closed and each device marked disconnected, but
				// wantConnected is kept so the power-on handling reconnects.
				case BluetoothAdapter.STATE_OFF:
					synchronized (devices) {
						for (StableBleDevice device : devices.values()) {
							synchronized (device) {
								device.connectionState = BluetoothGatt.STATE_DISCONNECTED;
								if (device.gatt != null) {
									device.gatt.close();
									device.gatt = null;
								}
							}
						}
						state = STATE_OFF;
					}
					// Completes the power cycle started by disableBluetooth.
					if (reenableAfterDisable) {
						reenableAfterDisable = false;
						adapter.enable();
					}
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					state = STATE_TURNING_ON;
					break;
				case BluetoothAdapter.STATE_ON:
					// Held at TURNING_ON during the wait, so requestConnect only records wishes
					// and does not race the restore.
					state = STATE_TURNING_ON;
					new Thread(new Runnable() {

						@Override
						public void run() { // wait a second, then restore scanning and connections if the adapter is still on
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if (!adapter.isEnabled()) { // if the BT adapter is turned off again, just stop
								state = STATE_IDLE;
								return;
							}
							state = STATE_ON;
							synchronized (scanCallback) {
								if (scanning) {
									if (!scanActive) {
										startLeScan();
									}
								}
							}
							synchronized (devices) {
								for (StableBleDevice device : devices.values()) { // restart connecting for every device that still wants a connection
									synchronized (device) {
										if (!device.paused && device.wantConnected && device.connectionState == BluetoothGatt.STATE_DISCONNECTED) {
											// A stale object is closed first so connect builds a
											// new one through openGatt.
											if (device.gatt != null) {
												device.gatt.close();
												device.gatt = null;
											}
											device.connect();
										}
									}
								}
								state = STATE_IDLE;
							}
						}
					}).start();
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					synchronized (scanCallback) {
						// scanActive is cleared but scanning kept, so the power-on handling
						// restarts the scan.
						if (scanActive) {
							adapter.stopLeScan(scanCallback);
							scanActive = false;
						}
					}
					synchronized (devices) {
						for (StableBleDevice device : devices.values()) {
							synchronized (device) {
								if (device.gatt != null) {
									boolean connected = device.connectionState == BluetoothGatt.STATE_CONNECTED;
									device.gatt.close();
									device.gatt = null;
									// The closed object drops out of device.gatt, so its later
									// events fail the identity check in GattCallback; onIdle is
									// reported here instead.
									if (connected) {
										device.reconnectPending = false;
										device.callback.onIdle();
									}
								}
							}
						}
						state = STATE_OFF;
					}
					break;
				}
				// Called for every state-change broadcast, including states not handled above,
				// with the raw adapter value.
				if (stateListener != null) {
					stateListener.onStateChanged(newState);
				}
			}
		}
	};

	/**
	 * Does nothing if the adapter is already off; otherwise the flag makes the STATE_OFF handling
	 * re-enable it.
	 */
	public final void disableBluetooth() {
		if (adapter.isEnabled()) {
			reenableAfterDisable = true;
			adapter.disable();
		}
	}
}
