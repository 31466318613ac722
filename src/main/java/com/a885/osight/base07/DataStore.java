package com.a885.osight.base07;

/**
 * gimAssist creates one and stores nothing in it yet.
 */
class DataStore {
}
