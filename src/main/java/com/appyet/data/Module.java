/*
 * Holds one entry of the config's modules array, filled by ModuleManager; its type picks the
 * screen MainActivity opens.
 */
package com.appyet.data;

/**
 * One module of the app, as the module config lists it.
 */
public class Module {
    public long id;
    public String name;
    public String type;
    public String group;
    public String url;

    public String getName() {
        return name;
    }
}
