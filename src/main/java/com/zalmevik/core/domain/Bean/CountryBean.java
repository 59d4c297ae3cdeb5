package com.zalmevik.core.domain.Bean;

/**
 * One country: Chinese and English name with its alarm and sos numbers.
 */
public class CountryBean {
    public String name_ch;
    public String name_en;
    public String alarm;
    public String sos;
}
