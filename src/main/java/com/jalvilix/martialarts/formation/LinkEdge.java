/*
 * Holds one link between two endpoint ids, used by VoidPassageData when it rebuilds mutual links
 * on load.
 */
package com.jalvilix.martialarts.formation;

record LinkEdge(String first, String second) {}
