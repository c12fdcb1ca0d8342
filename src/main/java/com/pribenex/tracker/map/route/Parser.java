/*
 * Contract for anything that builds a Route through a single no-argument parse call.
 */
package com.pribenex.tracker.map.route;

public interface Parser {

	public abstract Route parse();

}
