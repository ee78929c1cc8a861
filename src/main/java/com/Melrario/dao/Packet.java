/*
 * Holds a packet record identified by its package string. The title is stored as the parent's
 * name; the record also keeps city, author, price, rating, url, currency and pair package ids, a
 * loaded flag and a key. Equality and hashing depend only on the package string, which
 * setPacketPackage shortens when it starts with "com". The string setters parse numbers and return
 * false on failure. The image request helper and the icon names are derived from the package or
 * the category id.
 */
package com.Melrario.dao;

import android.util.Pair;

import java.io.Serializable;

import org.raldarix.ticker.annotation.Async;

public class Packet extends AbstractFeature implements Serializable {

	private static final long serialVersionUID = 9052688076884896147L;
	public static final String BASE_PACKET_ICON_NAME = "icon";
	public static final String SET_CURRENCY_ID = "_setCurrencyID";
	public static final String SET_TITLE = "_setTitle";
	public static final String SET_CITY = "_setCity";
	public static final String SET_PRICE = "_setPrice";
	public static final String SET_RATING = "_setRating";
	public static final String SET_URL = "_setUrl";
	public static final String SET_PACKET_PACKAGE = "_setPacketPackage";
	public static final String SET_AUTHOR = "_setAuthor";
	public static final String SET_PAIR_PACKAGE_ID = "_setPairPackageId";
	public static final String PACKET_REQUEST_NAME = "package";

	private String city;
	private String author;
	private Double price;
	private int rating;
	private String url;
	private String packetPackage;
	private int currencyId;
	private int pairPackageId;
	private boolean loaded;
	private String key;
	
	public Packet() {
		
	}

	/**
	 * The name must be non-null, since setPacketPackage calls startsWith on it; it is shortened
	 * the same way as in the setter.
	 */
	public Packet(String packageName) {
		setPacketPackage(packageName);
	}

	@Override
	public int hashCode() {
		// A null package is replaced by the empty string in the field itself, so after hashing
		// getPacketPackage returns "" rather than null.
		if (packetPackage == null) {
			packetPackage = "";
		}
		
		return packetPackage.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		
		if (o != null && o.getClass().equals(getClass())) {
			Packet rhs = (Packet) o;
			String name = rhs.getPacketPackage();
			
			// Null-safe comparison of the package strings; an instance of a subclass never equals
			// a Packet.
			result = name == null ? getPacketPackage() == null : name.equals(getPacketPackage());
		}
		
		return result;
	}
	
	@Override
	public String toString() {
		return String.format("[packet: %s %s]", 
				getPacketPackage(),
				getTitle());
	}
	
	@Override
	public AbstractFeature.ImageRequestHelper getImageRequestHelper() {
		// The helper reads the package through Packet.this on each call, so it reflects later
		// changes to the package.
		return new ImageRequestHelper() {
			
			@Override
			public Pair<String, String> getImageRequestNameValuePair() {
				return Pair.create(PACKET_REQUEST_NAME, Packet.this.getPacketPackage());
			}
			
			@Override
			public String getImageRequestPageName() {
				return "/pack_resources";
			}
			
		};
	}
	
	
	@Async(alias = SET_CURRENCY_ID)
	public boolean setCurrencyId(String currencyId) {
		boolean result = false;
		
		try {
			this.currencyId = Integer.valueOf(currencyId);
			result = true;
		} catch (NumberFormatException ex) {
		}
		
		return result;
	}

	public String getTitle() {
		return getName();
	}

	@Async(alias = SET_TITLE)
	public boolean setTitle(String title) {
		return setName(title);
	}

	public String getCity() {
		return city;
	}

	@Async(alias = SET_CITY)
	public boolean setCity(String city) {
		this.city = city;
		return true;
	}

	public String getAuthor() {
		// Never returns null: a missing author reads as the placeholder text.
		return author == null ? "<no author>" : author;
	}

	@Async(alias = SET_AUTHOR)
	public boolean setAuthor(String author) {
		this.author = author;
		return true;
	}

	public Double getPrice() {
		return price;
	}

	public void setPrice(Double price) {
		this.price = price;
	}
	
	@Async(alias = SET_PRICE)
	public boolean setPrice(String price) {
		boolean result = false;
		
		try {
			this.price = Double.valueOf(price);
			result = true;
		} catch (NumberFormatException ex) {			
		}
		
		return result;
	}

	public int getRating() {
		return rating;
	}

	@Async(alias = SET_RATING)
	public boolean setRating(String rating) {
		boolean result = false;
		
		try {
			this.rating = Integer.valueOf(rating);
			result = true;
		} catch (NumberFormatException ex) {
			
		}
		
		return result;
	}
	
	public void setRating(int rating) {
		this.rating = rating;
	}

	public String getUrl() {
		return url;
	}

	@Async(alias = SET_URL)
	public boolean setUrl(String url) {
		this.url = url;
		return true;
	}
	
	public String getPacketPackage() {
		return packetPackage;
	}
	
	public String getSimplePackageName() {
		// Takes the text after the last dot, or the whole string when there is no dot, because
		// lastIndexOf gives -1 and the substring then starts at 0; "a.b.c" gives "c".
		return packetPackage.substring(packetPackage.lastIndexOf('.') + 1);
	}

	@Async(alias = SET_PACKET_PACKAGE)
	public boolean setPacketPackage(String packetPackage) {
		// A value starting with "com" keeps only its last segment, so "com.x.walk" is stored as
		// "walk"; any other value is kept whole, dots included.
		this.packetPackage = packetPackage.startsWith("com")
				? packetPackage.substring(packetPackage.lastIndexOf('.') + 1)
				: packetPackage;
		return true;
	}

	public int getCurrencyId() {
		return currencyId;
	}	

	public void setCurrencyId(int currencyId) {
		this.currencyId = currencyId;
	}

	public int getPairPackageId() {
		return pairPackageId;
	}

	@Async(alias = SET_PAIR_PACKAGE_ID)
	public boolean setPairPackageId(String pairPackageId) {
		boolean result = false;
		
		try {
			this.pairPackageId = Integer.valueOf(pairPackageId);
			result = true;
		} catch (NumberFormatException ex) {			
		}
		
		return result;
	}

	public void setPairPackageId(int pairPackageId) {
		this.pairPackageId = pairPackageId;
	}
	
	public boolean isLoaded() {
		return loaded;
	}
	
	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}
	
	public String getIconFileName() {
		// The decimal form of the package string's hash code.
		return String.valueOf(this.getPacketPackage().hashCode());
	}
	
	@Override
	public String generateIconPath() {
		// Built from the category id, so category 12 gives "packet12_icon.dat".
		return String.format("packet%d_icon.dat", getCategoryId());
	}
	
	public String getKey() {
		// A null key reads as the empty string.
		return key == null ? "" : key;
	}
	
	public void setKey(String key) {
		this.key = key;
	}
}
