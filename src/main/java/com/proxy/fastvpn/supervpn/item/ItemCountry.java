/*
 * Holds one country row: its name, which also names its flag asset, a speed level, and the hosts
 * gathered for it. hostIndex is an index into that list and starts at 0; setHostIndex does not
 * check it against the list size.
 */
package com.proxy.fastvpn.supervpn.item;

import java.util.ArrayList;

public class ItemCountry {

    private String name;
    private int speed;
    private ArrayList<String> arrHost;
    private int hostIndex;

    public ItemCountry(String name, int speed) {
        this.name = name;
        this.speed = speed;
        arrHost = new ArrayList<>();
        hostIndex = 0;
    }

    public int getHostIndex() {
        return hostIndex;
    }

    public void setHostIndex(int hostIndex) {
        this.hostIndex = hostIndex;
    }

    public ArrayList<String> getArrHost() {
        return arrHost;
    }

    public void putHost(String host) {
        arrHost.add(host);
    }

    public String getName() {
        return name;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }
}
