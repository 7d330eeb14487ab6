/*
 * Unit tests that build a SafeWorkerFactory over an in-test FactoryInterface and hand a Call
 * straight to a worker, with no server. Each test records the outcome through a TaskListener that
 * adds to a BlockingQueue. The test thread then polls that queue with a timeout, since the
 * listener runs on the worker's side. Function names are given without this package, and the
 * factory resolves them through the FunctionPrefix property and the test's own class loader.
 */
package com.lanlaria.safe.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanlaria.safe.functionTemplates.UserFunction;
import com.lanlaria.safe.listeners.TaskEvent;
import com.lanlaria.safe.listeners.TaskListener;
import com.lanlaria.safe.manager.interfaces.FactoryInterface;
import com.lanlaria.safe.objects.Call;
import com.lanlaria.safe.objects.Function;
import com.lanlaria.safe.objects.Parameter;
import com.lanlaria.safe.utils.jms.JMSTopic;
import com.lanlaria.safe.xml.StringConverterSafe;
import com.lanlaria.utils.conv.StringConverter;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A call sent to run its FAIL function alone (current function 1) is reported failed, and its
 * worker goes back to the pool; the log of a function of the axiom template reaches the call.
 */
public class SafeWorkerTest
{
	/** The FAIL function, found through the FunctionPrefix of this package. */
	public static class Fail implements UserFunction
	{
		public Object execute(Function fn) { return "cleaned up"; }
		public Object execute(Parameter[] param) { return null; }
		public void stop() {}
		public int progress() { return 0; }
		public String getStatus() { return ""; }
	}

	/** A function of the axiom template that logs. */
	public static class AxiomLog extends axiom.safe.functionTemplates.UserFunctionTemplate
	{
		public Object execute(axiom.safe.objects.Parameter[] p)
		{
			// LogException is swallowed so the function still returns; the test only checks what
			// logln left in the call's log.
			try { logln("logged"); } catch (axiom.safe.exceptions.LogException e) {}
			return "done";
		}
		public void stop() {}
		public int progress() { return 0; }
	}

	@Test
	public void axiomFunctionsLogIsCopiedBackToTheCall() throws Exception
	{
		// A queue lets the test thread wait for a notification that arrives from another thread.
		final BlockingQueue<Call> completed = new LinkedBlockingQueue<Call>();
		TaskListener listener = new TaskListener() {
			public void taskStarted(TaskEvent e) {}
			public void taskCompleted(TaskEvent e) throws com.lanlaria.safe.exceptions.SafeException { completed.add(e.getRequest()); }
			public void taskFailed(TaskEvent e, Throwable t) {}
			public void classLoaderShutdown() {}
		};
		Function main = new Function();
		main.setFunctionName("SafeWorkerTest$AxiomLog");
		Call call = new Call();
		call.setId(8);
		call.setFunctions(new Function[] {main});

		factory().getWorker(listener).execute(call);

		// poll returns null after 10 s, so a missing completion fails with an exception instead of
		// hanging. The expected log is the logged line plus a newline.
		assertEquals("logged\n", completed.poll(10, TimeUnit.SECONDS).getFunctions()[0].getLog());
	}

	private static SafeWorkerFactory factory() throws Exception
	{
		final Properties prop = new Properties();
		// These settings are read back through getSystemProperties of the interface below.
		prop.setProperty("NoSecurityManager", "true");
		prop.setProperty("WorkerFactoryWaitTimeout", "1000");
		prop.setProperty("FunctionPrefix", "com.lanlaria.safe.manager");
		return new SafeWorkerFactory(1, new FactoryInterface() {
			public Properties getSystemProperties() { return prop; }
			public StringConverter getConverter() { return new StringConverterSafe(); }
			// The test's own loader is what can load the nested function classes.
			public ClassLoader getClassLoader() { return SafeWorkerTest.class.getClassLoader(); }
			public JMSTopic getJMSTopic() { return null; }
			public String getLang() { return "en"; }
		});
	}

	@Test
	public void failFunctionRunAloneReportsTheCallFailedAndFreesItsWorker() throws Exception
	{
		SafeWorkerFactory factory = factory();
		final BlockingQueue<Integer> failed = new LinkedBlockingQueue<Integer>();
		TaskListener listener = new TaskListener() {
			public void taskStarted(TaskEvent e) {}
			public void taskCompleted(TaskEvent e) {}
			public void taskFailed(TaskEvent e, Throwable t) throws com.lanlaria.safe.exceptions.SafeException { failed.add(e.getRequest().getStatus()); }
			public void classLoaderShutdown() {}
		};
		Function fail = new Function();
		fail.setFunctionName("SafeWorkerTest$Fail");
		// The function type and the call's current function are both FAIL, so the call starts at
		// its FAIL function with no main function before it.
		fail.setFunctionType(Function.FAIL);
		Call call = new Call();
		call.setId(7);
		call.setFunctions(new Function[] {fail});
		call.setCurrentFunction(Function.FAIL);

		factory.getWorker(listener).execute(call);

		// The status is read from the request at the moment taskFailed is called, and must be 9.
		assertEquals(Integer.valueOf(9), failed.poll(10, TimeUnit.SECONDS));
		// isWorking is polled for up to 5 s in 50 ms steps, because the worker need not be
		// released at the same instant the failure is reported.
		for (long end = System.currentTimeMillis() + 5000; factory.isWorking() && System.currentTimeMillis() < end;)
			Thread.sleep(50);
		assertFalse(factory.isWorking());
	}
}
