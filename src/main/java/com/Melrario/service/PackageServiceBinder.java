/*
 * Binds per-package data services for BrowserDataService and reports each outcome through
 * OnServiceBoundListener callbacks. A request first reuses any bound packet with the same package
 * name. Otherwise it is posted to a single lazily started handler thread, which calls the
 * three-argument bindPackageService, which goes through BinderHelper to Context.bindService with a
 * fallback component name. Blocking callers wait on a CountDownLatch that is counted down on
 * success, on failure or at shutdown. requestStop, holding MUTEX, quits the thread, fails pending
 * blocking binds, stops bound services and unbinds every recorded connection.
 */
package com.Melrario.service;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.Melrario.dao.Packet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.raldarix.ticker.core.Ticker;
import org.raldarix.ticker.util.Util;

public class PackageServiceBinder {
	/**
	 * Guards the handler thread fields, pendingBlockingBinds and BinderHelper.connectionMap;
	 * requestStop holds it for its whole run.
	 */
	private static final Object MUTEX = new Object();
	
	private static Handler serviceBinderHandler;
	private static HandlerThread serviceBinderThread;
	/**
	 * Maps each waiting blocking caller's latch to a fallback that reports failure and releases
	 * it; whichever path removes the entry first (the posted task, a failed post, or requestStop)
	 * takes charge of it, so the fallback and the real bind don't both handle the same caller.
	 */
	private static final Map<CountDownLatch, Runnable> pendingBlockingBinds = new HashMap<CountDownLatch, Runnable>();
	
	/**
	 * Starts the HandlerThread on first use, or again after requestStop has nulled it, so a call
	 * after a stop brings up a fresh thread; the dead-thread check only logs and still returns the
	 * handler.
	 */
	static Handler getServiceBinderHandler() {
		synchronized(MUTEX) {
			Log.i(BrowserDataService.TAG, "PackageServiceBinder.getServiceBinderHandler() called");
			if(serviceBinderThread == null) {
				Log.i(BrowserDataService.TAG, "starting service binder thread");
				
				serviceBinderThread = new HandlerThread("ServiceBinderThread");
				serviceBinderThread.start();
				serviceBinderHandler = new Handler(serviceBinderThread.getLooper());
			}
			
			if(!serviceBinderThread.isAlive()) {
				Log.e(BrowserDataService.TAG, "calling dead service binder handler performed");
			}
			
			return serviceBinderHandler;
		}
	}
	
	/**
	 * Order matters: the looper is quit first so queued bind tasks no longer run, then pending
	 * blocking binds are failed so their waiting threads are released, then bound services are
	 * stopped and connections unbound.
	 */
	static void requestStop(BrowserDataService service) {
		synchronized(MUTEX) {
			Log.i(BrowserDataService.TAG, "PackageServiceBinder.requestStop() called");
			
			if(serviceBinderThread != null) {
				serviceBinderThread.getLooper().quit();
				serviceBinderThread = null;
				serviceBinderHandler = null;
			}
			
			// The copy is taken and the shared map cleared before the fallbacks run, so each runs
			// once and no map is changed while it is iterated.
			Map<CountDownLatch, Runnable> pendingBinds = new HashMap<CountDownLatch, Runnable>(pendingBlockingBinds);
			pendingBlockingBinds.clear();
			for(Runnable pendingBind : pendingBinds.values()) {
				pendingBind.run();
			}
			
			// Snapshot taken before clearing, so the unbind loop works from a fixed copy of the
			// recorded connections.
			Map<Packet, ServiceConnection> map = new HashMap<Packet, ServiceConnection>(BinderHelper.connectionMap);
			BinderHelper.connectionMap.clear();
			
			Map<Packet, IPackageDataService> packets = service.getBoundPackets();
			// Each bound remote service is told to stop; a RemoteException or
			// IllegalStateException only prints a stack trace, so the remaining services are still
			// stopped.
			for(Map.Entry<Packet, IPackageDataService> packetEntry : packets.entrySet()) {
				try {
					packetEntry.getValue().stop();
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch(IllegalStateException e) {
					e.printStackTrace();
				}
			}
			
			// Unbinding and removal share one try, so if unbindService throws, that packet stays
			// registered in getBoundPackets and only a warning is logged.
			for(Map.Entry<Packet, ServiceConnection> entry : map.entrySet()) {
				try {
					service.unbindService(entry.getValue());
					service.removeBoundPacket(entry.getKey());
				} catch(RuntimeException e) {
					Log.w(BrowserDataService.TAG, String.format("Can't unbing package \"%s\" service: %s", 
							entry.getKey(), e.getMessage()));
				}
			}
		}
	}
	
	/**
	 * Duplicates are found by package name only, so a different Packet with the same package
	 * reuses the existing binding. With blocking true the call returns only after the listener has
	 * heard success or failure; with false it returns at once and the outcome arrives later. A
	 * null or empty package name throws RuntimeException; with no BrowserDataService instance it
	 * only logs.
	 */
	static void bindPackageService(final Packet packet, boolean blocking, final OnServiceBoundListener onServiceBoundListener) {
		final BrowserDataService browserService = BrowserDataService.getInstance();
		if(browserService != null) {
			if(packet.getPacketPackage() == null || packet.getPacketPackage().length() < 1) {
				throw new RuntimeException("PackageServiceBinder: Unable to bind package service - pacakge name not specified");
			}
			
			final Map<Packet, IPackageDataService> boundPackets = browserService.getBoundPackets();
			for(Iterator<Map.Entry<Packet, IPackageDataService>> iterator = boundPackets.entrySet().iterator(); iterator.hasNext(); ) {
				final Map.Entry<Packet, IPackageDataService> entry = iterator.next();
				if(entry.getKey().getPacketPackage().equals(packet.getPacketPackage())) {
					Log.i(BrowserDataService.TAG, String.format("PackageServiceBinder: Package %s is already bound", packet));
					// A blocking caller is told on its own thread before returning; a non-blocking
					// one is queued on the listener's Ticker, or on the service's Ticker when the
					// listener has none.
					if(blocking) {
						onServiceBoundListener.onServiceBound(entry.getKey(), entry.getValue());
					} else {
						Ticker ticker = onServiceBoundListener.getTicker();
						if(ticker == null) {
							ticker = browserService.getTicker();
						}
						Util.QCall(ticker, new Runnable() {
							@Override
							public void run() {
								onServiceBoundListener.onServiceBound(entry.getKey(), entry.getValue());
							}
						}).queue();
					}
					return;
				}
			}
			
			CountDownLatch cdLatch = null;
			if(blocking) {
				cdLatch = new CountDownLatch(1);
			}
			
			Handler handler = getServiceBinderHandler();
			// If no handler is available the failure is reported at once and the latch released,
			// so the await below returns immediately.
			if(handler == null) {
				Log.w(BrowserDataService.TAG, String.format("ServiceBinderHandler is null, can't bind package \"%s\" service", 
						packet.getPacketPackage()));
				onServiceBoundListener.onBindFailed(packet);
				if(cdLatch != null) {
					cdLatch.countDown();
				}
			} else {
				final CountDownLatch latch = cdLatch;
				// The fallback is registered before posting so requestStop can still release this
				// caller if the task never runs.
				if(latch != null) {
					synchronized(MUTEX) {
						pendingBlockingBinds.put(latch, new Runnable() {
							@Override
							public void run() {
								onServiceBoundListener.onBindFailed(packet);
								latch.countDown();
							}
						});
					}
				}
				boolean posted = handler.post(new Runnable() {
					@Override
					public void run() {
						OnServiceBoundListener listener = onServiceBoundListener;
						// Removing the latch claims it; if requestStop or a failed post already
						// took it, failure has been reported and the bind is skipped.
						if(latch != null) {
							synchronized(MUTEX) {
								if(pendingBlockingBinds.remove(latch) == null) {
									return;
								}
							}
							// Wraps the caller's listener so the latch is counted down after
							// either callback, releasing the thread parked in await.
							listener = new OnServiceBoundListener() {
								@Override
								public void onServiceBound(Packet packet, IPackageDataService service) {
									onServiceBoundListener.onServiceBound(packet, service);
									latch.countDown();
								}

								@Override
								public void onBindFailed(Packet packet) {
									onServiceBoundListener.onBindFailed(packet);
									latch.countDown();
								}
							};
						}
						bindPackageService(browserService, packet, listener);
					}
				});
				// Handler.post returns false when the looper is exiting; the fallback runs only if
				// it is still registered, so failure is not reported twice.
				if(!posted && latch != null) {
					Runnable failed;
					synchronized(MUTEX) {
						failed = pendingBlockingBinds.remove(latch);
					}
					if(failed != null) {
						failed.run();
					}
				}
			}
			
			if(cdLatch != null) {
				// Threads are compared by name with the main looper's thread; waiting there would
				// also stall the looper on which Android delivers ServiceConnection callbacks.
				String mainThreadName = browserService.getMainLooper().getThread().getName();
				if(Thread.currentThread().getName().equals(mainThreadName)) {
					Log.e(BrowserDataService.TAG, "You can't perform blocking bindPackageService() call inside the MAIN thread, this will cause main thread to hang");
					onServiceBoundListener.onBindFailed(packet);
					return;
				}
				
				try {
					long t = System.currentTimeMillis();
					Log.i(BrowserDataService.TAG, String.format("Thread %s is blocked until package %s service is bound", 
							Thread.currentThread().getName(), packet));
					
					// Waits without timeout; released only by the wrapped listener, a stored
					// fallback, or the no-handler path.
					cdLatch.await();
					
					Log.i(BrowserDataService.TAG, String.format("Package %s service binding completed, Thread %s has been released after: %dms", 
							packet, Thread.currentThread().getName(), 
							System.currentTimeMillis() - t));
				} catch (InterruptedException e) {
					e.printStackTrace();
					// Restores the interrupt flag so callers can see it; the method then returns
					// without waiting for the bind result.
					Thread.currentThread().interrupt();
				}
			} else {
				Log.w(BrowserDataService.TAG, "non-blocking call bindPackageService() was performed");
			}
		} else {
			Log.e(BrowserDataService.TAG, String.format("Browser Service is null, can't bind package %s service", 
					packet));
		}
	}

	
	/**
	 * Called from the posted task on the binder thread. The connection registers the binder with
	 * the service before notifying the listener, so onServiceBound already sees it in
	 * getBoundPackets; a disconnect removes it again.
	 */
	static void bindPackageService(final BrowserDataService browserService, final Packet packet, 
			final OnServiceBoundListener onServiceBoundListener) {
		Log.i(BrowserDataService.TAG, String.format("Binding package \"%s\" service... // Thread: %s",
				packet, Thread.currentThread().getName()));
		
		final ServiceConnection serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.i(BrowserDataService.TAG, String.format("package \"%s\" service disconnected", 
						packet));
				browserService.removeBoundPacket(packet);
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				
				Log.i(BrowserDataService.TAG, String.format("package \"%s\" service connected; bind timer has been disabled", 
						packet));
				
				IPackageDataService binder = IPackageDataService.Stub.asInterface(service);
				browserService.registerBoundPacket(packet, binder);
				onServiceBoundListener.onServiceBound(packet, binder);
			}
		};
		// Adapter forwards connect and disconnect to serviceConnection and adds
		// onServiceBindFailed, which BinderHelper calls when neither bind attempt succeeds.
		BinderHelper.bind(packet, browserService, new BinderHelper.ServiceConnectionEx() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				serviceConnection.onServiceDisconnected(name);
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				serviceConnection.onServiceConnected(name, service);
			}

			@Override
			public void onServiceBindFailed() {
				Log.w(BrowserDataService.TAG, String.format("Package service bind failed, calling onBindFailed()"));
				onServiceBoundListener.onBindFailed(packet);
			}
		});
	}
	
	
	/**
	 * Performs the bindService calls and records each successful connection, keyed by Packet, for
	 * requestStop to unbind later.
	 */
	private static class BinderHelper {
		public static interface ServiceConnectionEx extends ServiceConnection {
			void onServiceBindFailed();
		}
		
		static Map<Packet, ServiceConnection> connectionMap;
		static {
			connectionMap = new HashMap<Packet, ServiceConnection>();
		}
		
		public static void bind(Packet packet, BrowserDataService browserService, ServiceConnectionEx connection) {
			Intent intent = new Intent();
			// Example: host package a.b and packet package x give component package a.b.x with the
			// fixed class com.Melrario.guidespackage.DataService.
			final String packetPackageName = String.format("%s.%s", browserService.getPackageName(), packet.getPacketPackage());
			intent.setClassName(packetPackageName, 
					"com.Melrario.guidespackage.DataService");
			boolean ret = false;
			try {
				ret = browserService.bindService(intent, connection, BrowserDataService.BIND_AUTO_CREATE);
				// A false return triggers a second attempt whose class name is built from the
				// package itself, for example a.b.x.DataService.
				if(!ret) {
					Log.w(BrowserDataService.TAG, 
							String.format("trying to bind package \"%s\" in compatibility mode", packetPackageName));
					ret = bindCompat(packet, browserService, connection);
					
				}
			} catch(SecurityException e) {
				// A SecurityException on the first attempt skips the compatibility attempt and
				// leaves ret false.
				Log.e(BrowserDataService.TAG, "Not allowed to bind package " + packet.getPacketPackage());
			}
			
			// On failure the listener hears onServiceBindFailed synchronously on this thread; only
			// connections whose bind returned true are stored, so requestStop unbinds only those.
			if(!ret) {
				Log.e(BrowserDataService.TAG, String.format("bindService(%s) returned false: service connection has not been established", 
						packetPackageName));
				connection.onServiceBindFailed();
			} else {
				synchronized(MUTEX) {
					connectionMap.put(packet, connection);
				}
			}
		}
		
		/**
		 * Same bind with class name package + ".DataService"; returns false when the bind returns
		 * false or throws SecurityException.
		 */
		private static boolean bindCompat(Packet packet, BrowserDataService browserService, ServiceConnectionEx connection) {
			boolean ret = false;
			Intent intent = new Intent();
			final String packetPackageName = String.format("%s.%s", browserService.getPackageName(), packet.getPacketPackage());
			final String packetServiceName = String.format("%s.%s", packetPackageName, "DataService");
			intent.setClassName(packetPackageName, 
					packetServiceName);
			try {
				ret = browserService.bindService(intent, connection, BrowserDataService.BIND_AUTO_CREATE);
			} catch(SecurityException e) {
				Log.e(BrowserDataService.TAG, "(compat) Not allowed to bind package " + packet.getPacketPackage());
			}
			return ret;
		}
	}
	
	/**
	 * Both callbacks default to doing nothing, so subclasses override only what they need; the
	 * optional Ticker chooses where an already-bound notification is queued for non-blocking
	 * calls.
	 */
	public static abstract class OnServiceBoundListener {
		private final Ticker ticker;
		
		public OnServiceBoundListener() {
			this.ticker = null;
		}
		
		public OnServiceBoundListener(Ticker ticker) {
			this.ticker = ticker;
		}
		
		public Ticker getTicker() {
			return ticker;
		}
		
		public void onServiceBound(Packet packet, IPackageDataService service) {}
		public void onBindFailed(Packet packet) {}
	}
}
