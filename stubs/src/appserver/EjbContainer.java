package appserver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.server.UnicastRemoteObject;

/**
 * STAND-IN, not part of Safe: the EJB container's glue. A home is a proxy whose create() makes
 * a new bean instance (calling its ejbCreate) and returns a proxy of the component interface
 * that calls the same-named method of that instance. A remote home and its components are
 * exported over RMI on the loopback address.
 */
public class EjbContainer
{
	public static Object home(Class homeInterface, final Class beanClass, final boolean remote) throws Exception
	{
		return proxy(homeInterface, remote, (p, m, args) -> {
			if (!m.getName().equals("create"))
				throw new UnsupportedOperationException(m.getName());
			Object bean = beanClass.newInstance();
			invoke(beanClass.getMethod("ejbCreate"), bean, null);
			return proxy(m.getReturnType(), remote, (p2, m2, args2) -> invoke(beanClass.getMethod(m2.getName(), m2.getParameterTypes()), bean, args2));
		});
	}

	private static Object proxy(Class type, boolean remote, final InvocationHandler handler) throws Exception
	{
		Object obj = Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, (p, m, args) -> {
			if (m.getDeclaringClass() == Object.class)
				return m.invoke(handler, args);
			return handler.invoke(p, m, args);
		});
		if (remote)
			UnicastRemoteObject.exportObject((java.rmi.Remote) obj, 0, null, SafeHost.LOOPBACK);
		return obj;
	}

	private static Object invoke(Method m, Object bean, Object[] args) throws Throwable
	{
		try
		{
			return m.invoke(bean, args);
		}
		catch (InvocationTargetException ex)
		{
			throw ex.getCause();
		}
	}
}
