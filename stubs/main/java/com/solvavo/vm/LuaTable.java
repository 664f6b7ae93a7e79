// Stand-in for the app runtime that loads this module (a host program that can't be had here):
// its table, with only the members the module calls.
package com.solvavo.vm;

import java.util.Hashtable;

public class LuaTable {
    public Hashtable<Object, Object> map = new Hashtable<Object, Object>();

    public void setTable(Object key, Object value) {
        map.put(key, value);
    }

    public Object getTable(Object key) {
        return map.get(key);
    }
}
