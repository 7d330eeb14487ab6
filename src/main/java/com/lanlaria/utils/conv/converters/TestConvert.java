/*
 * Runs one batch of ConvPassword calls for a worker and logs progress.
 */
package com.lanlaria.utils.conv.converters;

import java.text.ParseException;
import java.util.Calendar;

class TestConvert {

    String m_worker = null;
    String[] m_s = null;
    ConvPassword m_conv = null;
    String m_encoding = null;
    String m_name = null;
    long m_numPwds = 0;
    long m_pwdCount = 0;
    long m_count = 0;

    /**
     * The "Send" batch passes clear strings to the object-to-string method, and every other name
     * passes encrypted strings to the string-to-object method; s must hold at least numPwds
     * entries.
     */
    public void convert(String worker, String name, ConvPassword conv, String[] s,
                        long numPwds, long pwdCount, long count)  {
        m_worker = worker;
        m_s = s;
        m_conv = conv;
        m_name = name;
        m_numPwds = numPwds;
        m_pwdCount = pwdCount;
        m_count = count;
        String value = null;
        for (int i = 0; i < m_numPwds; i++) {
            try {
                if (name.equals("Send")) {
                    value = m_conv.convert((Object) m_s[i], m_encoding);
                } else {
                    m_conv.convert(m_s[i], m_encoding);
                }
            }
            catch (ParseException pe) {
                // A failed call is logged, and the batch continues.
                System.out.println(m_name + " failed " +i+ " "+pe.getMessage());
            }
            // This advances only the local copy, so with pwdCount 9990, count 10000 and 20 calls,
            // one line prints at 10000; a count of zero throws ArithmeticException.
            pwdCount++;
            // Report progress every m_count calls
            if ((pwdCount % m_count) == 0) {
                System.out.println(Calendar.getInstance().getTime() + ": "+m_worker +": "+name+" processed " + pwdCount + " calls ");
            }
        }
    }
}
