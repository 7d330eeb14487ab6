/*
 * Thread that first encrypts and decrypts 100 labelled strings to build its test data. It then
 * loops forever, running Recv, Send and Submit batches against the shared ConvPassword instances
 * with short pauses between them.
 */
package com.lanlaria.utils.conv.converters;

import java.text.ParseException;
import java.util.Calendar;

class TestWorker extends Thread {

    String m_worker = null;
    Object m_o = null;
    String m_pwd = null;
    int m_keySize = 0;
    String m_algorithmName = null;
    String m_provider = null;
    String m_encoding = null;
    int m_count = 0;
    ConvPassword m_sendPassword = null;
    ConvPassword m_recvPassword = null;
    ConvPassword m_submitPassword = null;

    public TestWorker(int worker, ConvPassword sendPassword,
                      ConvPassword recvPassword, ConvPassword submitPassword,
                      int count)  {

        m_worker = "worker_" + worker;
        m_sendPassword = sendPassword;
        m_recvPassword = recvPassword;
        m_submitPassword = submitPassword;
        m_count = count;
    }

    public void run() {

        String encoding = "";
        // Both arrays have 100 slots, which covers the largest batch size of 99 taken below.
        String[] encyptedString = new String[100];
        String[] clearString = new String[100];

        System.out.println(m_worker +" thread starting");

        for (int i=0; i < 100; i++) {
            try {
                // m_worker already starts with "worker_", so string 5 of worker 3 is
                // "worker_worker_3_5".
                clearString[i]="worker_"+m_worker+"_"+i;
                // If this call throws, the slot stays null, and later Recv and Submit batches pass
                // null for it.
                encyptedString[i]=m_sendPassword.convert((Object)clearString[i], encoding);
                String res= (String)m_recvPassword.convert(encyptedString[i], encoding);
            } catch (ParseException pe) {
                pe.printStackTrace();
            }
        }
        System.out.println(Calendar.getInstance().getTime() + ": "+m_worker+": thread starting will print every "+m_count + " calls");
        TestConvert testConvert = new TestConvert();
        long pwdCount = 0;
        for (;;) {
            // Process a pseudo-random batch, then wait a pseudo-random time before going again
            long numPwds=System.currentTimeMillis() % 100;
            testConvert.convert(m_worker, "Recv", m_recvPassword, encyptedString, numPwds, pwdCount, m_count);
            testConvert.convert(m_worker, "Send", m_sendPassword, clearString, numPwds, pwdCount, m_count);
            testConvert.convert(m_worker, "Submit", m_submitPassword, encyptedString, numPwds, pwdCount, m_count);

            // TestConvert advances only its own copy of the counter, so the running total is kept
            // here.
            pwdCount+=numPwds;
            try {

                // Sleeps 0 to 99 milliseconds; an interruption is printed, and the loop goes on.
                Thread.sleep(System.currentTimeMillis() % 100);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
