package com.zalvono.sylib.history;

/**
 * A saved account of the former history (before the switch-account history): address, account,
 * password and whether HTTPS was used.
 */
public class HistoryRecord {
    public String address;
    public String account;
    public String password;
    public boolean isHttps;
}
