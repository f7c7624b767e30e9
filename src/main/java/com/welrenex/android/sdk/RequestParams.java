/*
 * Plain holder for offer fields (name, title, description, image URL, link, currency, category,
 * expiry, payout), each set and read through its own accessor with no checks. A free-form
 * key/value map sits alongside them and stays null until the first putParam call.
 */
package com.welrenex.android.sdk;

import java.util.HashMap;

final class RequestParams {
	private String name;
	private String title;
	private String description;
	private String imageUrl;
	private String link;
	private String currency;
	private String category;
	private String expiry;
	private String payout;

	/**
	 * Extra parameters as raw key/value pairs; null until putParam first runs, so any reader must
	 * check for null.
	 */
	HashMap params;

	public final String getName() {
		return name;
	}

	public final void setName(final String name) {
		this.name = name;
	}

	public final String getTitle() {
		return title;
	}

	public final void setTitle(final String title) {
		this.title = title;
	}

	public final String getDescription() {
		return description;
	}

	public final void setDescription(final String description) {
		this.description = description;
	}

	public final String getImageUrl() {
		return imageUrl;
	}

	public final void setImageUrl(final String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public final String getLink() {
		return link;
	}

	public final void setLink(final String link) {
		this.link = link;
	}

	public final String getCurrency() {
		return currency;
	}

	public final void setCurrency(final String currency) {
		this.currency = currency;
	}

	public final String getCategory() {
		return category;
	}

	public final void setCategory(final String category) {
		this.category = category;
	}

	public final String getExpiry() {
		return expiry;
	}

	public final void setExpiry(final String expiry) {
		this.expiry = expiry;
	}

	public final void setPayout(final String payout) {
		this.payout = payout;
	}

	public final String getPayout() {
		return this.payout;
	}

	/**
	 * Creates the map lazily on first use; putting a key that already exists replaces its old
	 * value.
	 */
	public final void putParam(final String key, final String value) {
		if (params == null) {
			params = new HashMap();
		}
		params.put(key, value);
	}
}
