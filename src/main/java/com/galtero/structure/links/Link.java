/*
 * Holds only an id fixed at construction; subclasses add the link's own data.
 */
package com.galtero.structure.links;

/**
 * An active area of a page.
 */
public class Link {

	private int mId;

	public Link(int id) {
		mId = id;
	}

	public int getId() {
		return mId;
	}
}
