/*
 * Holds a country list response: a result code, an error reason, alarm and sos strings, and the
 * list of CountryBean entries.
 */
package com.zalmevik.core.domain.Bean;

import java.util.List;

public class CountryDataBean {

    /**
     * data : [{"Name":"澳门","Name_EN":"Macao","CountryId":"342"},{"Name":"台湾","Name_EN":"Taiwan","CountryId":"352"},{"Name":"香港","Name_EN":"Hong Kong","CountryId":"351"}]
     * errorReason :
     * result : 1
     */

    public String errorReason;
    public int result;
    public String alarm;
    public String sos;
    public List<CountryBean> data;
}
