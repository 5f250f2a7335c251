/*
 * One server entry filled by Gson with a country, a host and a load number.
 */
package com.proxy.fastvpn.supervpn.item;

public class ItemJson {

    private String country;
    private String host;
    private int load;

    public int getLoad() {
        return load;
    }

    public String getCountry() {
        return country;
    }

    public String getHost() {
        return host;
    }
}
