/*
 * Holds categories, packets, registered packet names and excursions in memory, and saves each set
 * as its own serialized file in the app's private storage. Entity ties each file name to a
 * Property that reaches the matching set field by name, so load, save and isEmpty walk all the
 * sets generically. The context constructor queues load on a private Ticker run by a new thread
 * and then stops that ticker. isLoaded becomes true once load disables loadTask, and
 * doAfterLoadCompleted waits on isLoaded before running a task.
 */
package com.Melrario.service;

import android.content.Context;
import android.util.Log;

import com.Melrario.dao.Category;
import com.Melrario.dao.Excursion;
import com.Melrario.dao.Packet;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.raldarix.ticker.annotation.Async;
import org.raldarix.ticker.core.QCall;
import org.raldarix.ticker.core.Ticker;
import org.raldarix.ticker.util.Property;
import org.raldarix.ticker.util.Util;

public class Database {
	
	private QCall loadTask;
	private Context context;
	
	/**
	 * These sets are the targets of the Entity properties; load refills them in place instead of
	 * replacing them.
	 */
	private Set<Category> categories = new HashSet<>();
	private Set<Packet> packages = new HashSet<>();
	private Set<String> registeredPackages = new HashSet<>();
	private Set<Excursion> excursions = new HashSet<>();
	private Set<Excursion> allExcursions = new HashSet<>();
	
	
	public static enum Entity {

		/**
		 * Each string must equal the name of the field the Property reaches; renaming a field
		 * requires changing its string here.
		 */
		CATEGORIES                ("available_categories.dat", Property.property(Database.class, "categories")),
		PACKAGES                ("available_packages.dat", Property.property(Database.class, "packages")),
		REGISTERED_PACKAGES     ("registered_packages.dat", Property.property(Database.class, "registeredPackages")),
		EXCURSIONS              ("excursions.dat", Property.property(Database.class, "excursions")),
		ALL_EXCURSIONS          ("all_excursions.dat", Property.property(Database.class, "allExcursions"));
		
		private String fname;
		private Property property;
				
		private Entity(String fname, Property property) {
			this.fname = fname;
			this.property = property;
		}
		
		public String getName() {
			return fname;
		}
		
		public Property getProperty() {
			return property;
		}
	}
	
	
	
	
	/**
	 * Leaves context and loadTask null, so isInstantiated is false, and load, save and isLoaded
	 * cannot be used.
	 */
	public Database() {}
	
	
	public Database(Context context) {
		
		this.context = context;
		
		Ticker loader = new Ticker(false);
				
		// load the cache on a dedicated thread, then stop that thread
		loadTask = Util.bind(
				Util.QCall(loader, this, "_load"), 
				Util.QCall(loader, new String[]{"interrupt"})
				).queue();
		
		// The Ticker is this thread's Runnable; the queued load runs there, not on the caller's
		// thread.
		new Thread(loader, "LocationsLoaderThread").start();
	}
	
	
	public boolean isInstantiated() {
		
		return (loadTask != null);
	}
	
	
	public boolean isLoaded() {
		
		// loadTask is disabled at the end of load, so this becomes true only after every file has
		// been read.
		return !loadTask.isEnabled();
	}
	
	
	public boolean isEmpty() {
		
		boolean ret = true;
		
		for (Entity e: Entity.values()) {
			Property p = e.getProperty();
			p.target(this);
			// Stops at the first of the five sets that has an element.
			boolean isEmpty = ((Collection) p.get()).isEmpty();
			if (!isEmpty) {
				ret = false;
				break;
			}
		}
		
		return ret;
	}
	
	
	public void doAfterLoadCompleted(QCall todo) {

		Util.afterCondition(
				Util.QCall(this, "isLoaded"), 
				todo,
				100).queue();	
	}
	
	
	public Set<Category> getAvailableCategories() {
		
		return Collections.unmodifiableSet(categories);
	}
	

    public Set<Packet> getAvailablePackages() {

        return Collections.unmodifiableSet(packages);
    }
	
	
	public boolean setAvailablePackages(Collection<Packet> packages) {

        // keep the keys of packets that are already known
        for (Packet packet : packages) {
            for (Packet oldPack : this.packages)
                if (oldPack.getPacketPackage().equals(packet.getPacketPackage()))
                    packet.setKey(oldPack.getKey());
        }
		// Keys are copied before the clear, because the old packets are gone afterwards. The
		// return value is true exactly when the input is non-empty.
		this.packages.clear();
	
		return this.packages.addAll(packages);
	}
	

	public boolean setAvailableCategories(Collection<Category> categories) {

		this.categories.clear();
        return this.categories.addAll(categories);
	}
	
	
	public boolean setRegisteredPackages(Collection<String> registeredPackages) {

		this.registeredPackages.clear();
        return this.registeredPackages.addAll(registeredPackages);
	}
	
	
	public Set<String> getRegisteredPackages() {
		
		return Collections.unmodifiableSet(registeredPackages);
	}


	/**
	 * Linear search on getPacketPackage; returns null when no packet matches.
	 */
	public Packet getAvailablePackage(String packetName) {

        Packet ret = null;
        for (Packet packet : packages) {
            if (packet.getPacketPackage().equals(packetName)) {
                ret = packet;
                break;
            }
        }

        return ret;
	}


	public boolean addRegisteredPackage(String packageName) {

		return registeredPackages.add(packageName);
	}
	
	
	public boolean removeRegisteredPackage(String packageName) {

		return registeredPackages.remove(packageName);
	}
	
	
	public boolean setExcursions(Collection<Excursion> excursions) {
		
		this.excursions.clear();
		return this.excursions.addAll(excursions);
	}


	public boolean addExcursions(Collection<Excursion> excursions) {

        return this.excursions.addAll(excursions);
    }


    public Set<Excursion> getExcursions() {
		
		return Collections.unmodifiableSet(excursions);
	}


    public void setAllExcursions(Set<Excursion> allExcursions) {

        // Unlike the other setters, this keeps the caller's set itself, so later changes to it
        // show through getAllExcursions, and load writes into it.
        this.allExcursions = allExcursions;
    }


    public Set<Excursion> getAllExcursions() {

        return Collections.unmodifiableSet(allExcursions);
    }


    private static final String load = "_load";

	@Async (alias = load)
	protected void load() {
		
		Log.i(BrowserDataService.TAG, "loading locations cache" );
		
		// Each entity's set is cleared and refilled from its file; a missing or unreadable file
		// leaves that set empty.
		for (int i = 0, n = Entity.values().length; i < n; ++i) {
			Entity e = Entity.values()[i];
			Property p = e.getProperty();
			p.target(this);
			String fname = e.getName();
			
			Set<?> thisCol = (Set<?>) p.getter().exec();
			thisCol.clear();
			
			Set col = (Set) load(fname);
			if (col != null) {
				thisCol.addAll(col);
			}
		}
		// This is what makes isLoaded true, so it must stay after the loop.
		loadTask.setDisabled();
		
		Log.i(BrowserDataService.TAG, "database loaded successfully");
	}
	
	
	public void save(Entity entity) {
		
		Property p = entity.getProperty();
		p.target(this);
		Collection<?> data = (Collection<?>) p.getter().exec();
		
		save(entity.getName(), data);
	}
	
	
	public void save(String fileName, Collection<?> data) {
		ObjectOutputStream objOut = null;
		
		try { 
            FileOutputStream fos;
            // Mode 0 is private mode, which overwrites any earlier file.
            if ((fos = context.openFileOutput(fileName, 0)) != null) {
            	// If the ObjectOutputStream cannot be built, the raw stream is closed here,
            	// because objOut stays null and finally would not close it.
            	try {
            		objOut = new ObjectOutputStream(fos);
            	} catch (IOException e) {
            		fos.close();
            		throw e;
            	}
   			
            	// The whole collection is written as a single object, so its elements must be
            	// Serializable; load casts it back to a Set.
            	objOut.writeObject(data);
            }
            
            Log.i(BrowserDataService.TAG, fileName + " has been saved successfully");
		} catch (FileNotFoundException e) {
			Log.w(BrowserDataService.TAG, "FileNotFoundException while trying to save data / filename: " + fileName);		
		} catch (IOException e) {
			Log.w(BrowserDataService.TAG, "I/O error while trying to save / filename: " + fileName);	
		} finally {
			if (objOut != null) {
				try {
					// Nested try blocks make close run even if flush fails; both errors are
					// swallowed.
					try {
						objOut.flush();
					} finally {
						objOut.close();
					}
				} catch (IOException e) {}
			}
		}
	}
	
	private Object load(String fname) {
		Object cache = null;
		ObjectInputStream objIn = null;
		
		try {
            FileInputStream fis;
            if ((fis = context.openFileInput(fname)) != null) {
            	// As in save, the raw stream is closed here when the ObjectInputStream cannot be
            	// built.
            	try {
            		objIn = new ObjectInputStream(fis);
            	} catch (IOException e) {
            		fis.close();
            		throw e;
            	}
   			
            	cache = objIn.readObject();
            }
            
            Log.i(BrowserDataService.TAG, fname + " has been loaded successfully");
		} catch (FileNotFoundException e) {
			Log.w(BrowserDataService.TAG, "cache file couldn't be found / filename: " + fname);		
		} catch (IOException e) {
			Log.w(BrowserDataService.TAG, "cache file reading I/O error occured / filename: " + fname);	
		} catch (ClassNotFoundException e) {
			Log.w(BrowserDataService.TAG, "cache couldn't be restored due to ClassNotFoundException / filename: " + fname);
		} finally {
			if (objIn != null) {
				try {
					objIn.close();
				} catch (IOException e) {}
			}
		}
		
		// Null after any I/O or class error, which load treats as an empty entity.
		return cache;
	}
}
