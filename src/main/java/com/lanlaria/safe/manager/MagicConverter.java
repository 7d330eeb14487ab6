/*
 * Converts functions, parameters, resources and exceptions between the axiom.safe and
 * com.lanlaria.safe types, in both directions, through static overloads. A Function conversion
 * copies its scalar fields and hands its Parameter and Resource arrays to the array converters.
 * Those convert element by element through the single-object converters, and a Resource conversion
 * likewise rebuilds its parameter Vector through a vector converter. Exceptions are rebuilt from
 * their error code, message, wrapped exception and call ID, plus the source's printed stack trace.
 * No fields are kept, so the methods carry no state between calls and can be called in any order.
 */
package com.lanlaria.safe.manager;

import axiom.safe.exceptions.SafeRuntimeException;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.objects.Function;
import com.lanlaria.safe.objects.Parameter;
import com.lanlaria.safe.objects.Resource;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Vector;

/**
 * Maps between the axiom.safe object and exception types and their com.lanlaria counterparts;
 * the overloads share names, so the argument's package decides the direction.
 */
public class MagicConverter {

	
	/**
	 * Turns an axiom.safe Function into a com.lanlaria Function, and the nested array calls below
	 * resolve to the overloads that take axiom.safe arrays.
	 */
	public static Function convertFunctionN2O(axiom.safe.objects.Function newFunction){
		Function oldFunction = new Function();
		oldFunction.setCallID(newFunction.getCallID());
		oldFunction.setException(newFunction.getException());
		oldFunction.setFunctionName(newFunction.getFunctionName());
		oldFunction.setFunctionType(newFunction.getFunctionType());
		oldFunction.setLang(newFunction.getLang());
		oldFunction.setLog(newFunction.getLog());
		// A null parameter or resource array stays null in the result, because the array
		// converters return null for null input.
		oldFunction.setParameters(convertParameterArrayN2O(newFunction.getParameters()));
		oldFunction.setResources(convertResourceArrayN2O(newFunction.getResources()));
		return(oldFunction);
	}
	public static Parameter convertParameterN2O(axiom.safe.objects.Parameter newParameter){
		// Only name, type and data are carried over, and a null newParameter throws
		// NullPointerException.
		Parameter param = new Parameter(newParameter.getName(),newParameter.getType(),newParameter.getData());
		return(param);
	}

	/**
	 * Copies each property through its matching getter and setter, but rebuilds the parameter
	 * Vector; every other value is handed over as its getter returns it.
	 */
	public static Resource convertResourceN2O(axiom.safe.objects.Resource newResource){
		Resource res = new Resource();
		res.setBlocked(newResource.isBlocked());
		res.setCallID(newResource.getCallID());
		res.setCalls(newResource.getCallVector());
		res.setConnections(newResource.getConnections());
		res.setConnectTimeOut(newResource.getConnectTimeOut());
		res.setGroupPath(newResource.getGroupPath());
		res.setID(newResource.getID());
		res.setLastAccesed(newResource.getLastAccessed());
		res.setLocalPort(newResource.getLocalPort());
		res.setMaximumNumberOfConnections(newResource.getMaximumNumberOfConnections());
		res.setName(newResource.getName());
		res.setNumberConnectRetries(newResource.getNumberConnectRetries());
		res.setNumberOfRetries(newResource.getNumberOfRetries());
		// This goes through convertAxiomParameterVector, so the resource's parameter vector must
		// be non-null.
		res.setParameters(convertAxiomParameterVector(newResource.getParameters()));
		res.setParent(newResource.getParent());
		res.setPauseable(newResource.isPauseable());
		res.setPaused(newResource.isPaused());
		res.setProcessID(newResource.getProcessID());
		res.setProcessLevel(newResource.getProcessLevel());
		res.setProtocol(newResource.getProtocol());
		res.setResourceName(newResource.getResourceName());
		res.setResponseTimeOut(newResource.getResponseTimeOut());
		res.setRetryAt(newResource.getRetryAt());
		res.setRetryNumber(newResource.getRetryNumber());
		res.setServerPort(newResource.getServerPort());
		res.setTimeOut(newResource.getTimeOut());
		res.setTimeoutin(newResource.getTimeoutin());	
		return(res);
	}
	
	/**
	 * Casts each element to the com.lanlaria Parameter type, so an element of any other class
	 * throws ClassCastException, then adds a new Parameter with the same name, type and data,
	 * keeping the order.
	 */
	private static Vector convertAxiomParameterVector(Vector newParameters){
		Vector v = new Vector();
		Iterator i = newParameters.iterator();
		while(i.hasNext()){
			Parameter p = (Parameter) i.next();
			v.add(new Parameter(p.getName(),p.getType(),p.getData()));
		}
		return(v);
	}
	
	public static Resource[] convertResourceArrayN2O(axiom.safe.objects.Resource[] newResource){
		// Null maps to null and an empty array yields a new empty array; a null element inside a
		// non-null array reaches convertResourceN2O and throws there.
		if(newResource == null){return(null);}
		Resource[] oldR = new Resource[newResource.length];
		// Index i of the result holds the conversion of index i, so a 3-element input gives a
		// 3-element output in the same order.
		for(int i=0;i<newResource.length;i++){
			oldR[i] = convertResourceN2O(newResource[i]);
		}
		return(oldR);
	}
	
	public static Parameter[] convertParameterArrayN2O(axiom.safe.objects.Parameter[] newParameter){
		// The same null and length rules as the resource array conversion apply, with each element
		// handled by the axiom-to-com.lanlaria Parameter overload.
		if(newParameter == null){return(null);}
		Parameter[] oldP = new Parameter[newParameter.length];
		for(int i=0;i<newParameter.length;i++){
			oldP[i] = convertParameterN2O(newParameter[i]);
		}
		return(oldP);
	}
	
	/**
	 * This overload turns an axiom.safe exception into a com.lanlaria one, and the overload with
	 * the same name below goes the other way.
	 */
	public static SafeException convertSafeExceptionO2N(axiom.safe.exceptions.SafeException oldSEX){
		SafeException newSEX = null;
		// The source's stack trace is printed into a string first so that the rebuilt exception
		// can carry it as text, since the new object gets its own trace from this method.
		StringWriter sw = new StringWriter();
		oldSEX.printStackTrace(new PrintWriter(sw));
		// The SafeRuntimeException tested here is the imported axiom.safe class; a match yields
		// the com.lanlaria runtime subtype, and anything else yields the base com.lanlaria
		// SafeException.
		if(oldSEX instanceof SafeRuntimeException){
			newSEX = new com.lanlaria.safe.exceptions.SafeRuntimeException(
					oldSEX.getErrorCode(), oldSEX.getMessage(), null, oldSEX.getException(),
					oldSEX.getCallID(), sw.toString());			
		}
		else{
			newSEX = new SafeException(
					oldSEX.getErrorCode(), oldSEX.getMessage(), null, oldSEX.getException(),
					oldSEX.getCallID(), sw.toString());
		}
		// Records the source's concrete class name, for example
		// axiom.safe.exceptions.SafeRuntimeException, on the new exception.
		newSEX.setOverrideClassName(oldSEX.getClass().getName());
		return(newSEX);
	}
	
	/**
	 * Always builds a base axiom.safe SafeException: a com.lanlaria runtime subtype is not told
	 * apart and no override class name is set.
	 */
	public static axiom.safe.exceptions.SafeException convertSafeExceptionO2N(SafeException newSEX){
		axiom.safe.exceptions.SafeException oldSEX = null;
		StringWriter sw = new StringWriter();
		newSEX.printStackTrace(new PrintWriter(sw));
		oldSEX = new axiom.safe.exceptions.SafeException(
				newSEX.getErrorCode(), newSEX.getMessage(), null, newSEX.getException(),
				newSEX.getCallID(), sw.toString());
		return(oldSEX);
	}
	
	/**
	 * Turns a com.lanlaria Function into an axiom.safe Function, and the nested array calls
	 * resolve to the overloads that take com.lanlaria arrays.
	 */
	public static axiom.safe.objects.Function convertFunctionN2O(Function newFunction){
		axiom.safe.objects.Function oldFunction = new axiom.safe.objects.Function();
		oldFunction.setCallID(newFunction.getCallID());
		oldFunction.setException(newFunction.getException());
		oldFunction.setFunctionName(newFunction.getFunctionName());
		oldFunction.setFunctionType(newFunction.getFunctionType());
		oldFunction.setLang(newFunction.getLang());
		oldFunction.setLog(newFunction.getLog());
		oldFunction.setParameters(convertParameterArrayN2O(newFunction.getParameters()));
		oldFunction.setResources(convertResourceArrayN2O(newFunction.getResources()));
		return(oldFunction);
	}
	
	public static axiom.safe.objects.Parameter convertParameterN2O(Parameter newParameter){
		axiom.safe.objects.Parameter param = new axiom.safe.objects.Parameter(newParameter.getName(),
				newParameter.getType(),newParameter.getData());
		return(param);
	}
	
	/**
	 * Matches the other Resource conversion field for field, except that the parameter Vector goes
	 * through convertParameterVectorN2O and so comes out holding axiom.safe Parameters.
	 */
	public static axiom.safe.objects.Resource convertResourceN2O(Resource newResource){
		axiom.safe.objects.Resource res = new axiom.safe.objects.Resource();
		res.setBlocked(newResource.isBlocked());
		res.setCallID(newResource.getCallID());
		res.setCalls(newResource.getCallVector());
		res.setConnections(newResource.getConnections());
		res.setConnectTimeOut(newResource.getConnectTimeOut());
		res.setGroupPath(newResource.getGroupPath());
		res.setID(newResource.getID());
		res.setLastAccesed(newResource.getLastAccessed());
		res.setLocalPort(newResource.getLocalPort());
		res.setMaximumNumberOfConnections(newResource.getMaximumNumberOfConnections());
		res.setName(newResource.getName());
		res.setNumberConnectRetries(newResource.getNumberConnectRetries());
		res.setNumberOfRetries(newResource.getNumberOfRetries());
		res.setParameters(convertParameterVectorN2O(newResource.getParameters()));
		res.setParent(newResource.getParent());
		res.setPauseable(newResource.isPauseable());
		res.setPaused(newResource.isPaused());
		res.setProcessID(newResource.getProcessID());
		res.setProcessLevel(newResource.getProcessLevel());
		res.setProtocol(newResource.getProtocol());
		res.setResourceName(newResource.getResourceName());
		res.setResponseTimeOut(newResource.getResponseTimeOut());
		res.setRetryAt(newResource.getRetryAt());
		res.setRetryNumber(newResource.getRetryNumber());
		res.setServerPort(newResource.getServerPort());
		res.setTimeOut(newResource.getTimeOut());
		res.setTimeoutin(newResource.getTimeoutin());	
		return(res);
	}
	
	public static axiom.safe.objects.Resource[] convertResourceArrayN2O(Resource[] newResource){
		// Null maps to null and the order and length are kept, as in the axiom-to-com.lanlaria
		// resource array conversion.
		if(newResource == null){return(null);}
		axiom.safe.objects.Resource[] oldR = new axiom.safe.objects.Resource[newResource.length];
		for(int i=0;i<newResource.length;i++){
			oldR[i] = convertResourceN2O(newResource[i]);
		}
		return(oldR);
	}
	
	public static axiom.safe.objects.Parameter[] convertParameterArrayN2O(Parameter[] newParameter){
		// Null maps to null, and each element is converted at the same index by the
		// com.lanlaria-to-axiom Parameter overload.
		if(newParameter == null){return(null);}
		axiom.safe.objects.Parameter[] oldP = new axiom.safe.objects.Parameter[newParameter.length];
		for(int i=0;i<newParameter.length;i++){
			oldP[i] = convertParameterN2O(newParameter[i]);
		}
		return(oldP);
	}
	
	
	/**
	 * Requires a non-null vector whose elements are all com.lanlaria Parameters, otherwise
	 * NullPointerException or ClassCastException; order is kept and the result holds axiom.safe
	 * Parameters.
	 */
	public static Vector convertParameterVectorN2O(Vector newParameters){
		Vector v = new Vector();
		Iterator i = newParameters.iterator();
		Parameter p = null;
		while(i.hasNext()){
			p = (Parameter) i.next();
			// The static com.lanlaria Parameter type of p selects the overload that produces an
			// axiom.safe Parameter.
			v.add(convertParameterN2O(p));
		}
		return(v);
	}
	
}
