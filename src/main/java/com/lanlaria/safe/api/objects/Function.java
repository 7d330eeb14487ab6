package com.lanlaria.safe.api.objects;

/**
* <p>
* <code>Function</code>: the base object for sending Function<br>
* <br>
* The function object contains all the information of a to be executed call
* <br><br>
* @see         	com.lanlaria.safe.thread.CallThread
* @see         	com.lanlaria.safe.objects.Function
* @see            com.lanlaria.safe.objects.FunctionUnix
* @see            com.lanlaria.safe.objects.FunctionJava
*/
public class Function extends com.lanlaria.safe.objects.Function {




   /**
    * Every method in this class only forwards to com.lanlaria.safe.objects.Function, so
    * defaults, null handling and any validation are whatever the superclass does; behaviour
    * changes belong there, not here.
    */
   public void clear(){ super.clear();}
   public void setException(Exception failedException){ super.setException(failedException);}
   public Exception getException(){ return super.getException();}
   public int getCallID(){ return super.getCallID();}
   public void setCallID(int callID){ super.setCallID(callID);}
   public Object getResult(){ return super.getResult();}
   public void setResult(Object result){ super.setResult(result);}
	public void setFunctionName(String functionName){ super.setFunctionName(functionName);}
	public void setFunctionType(int functionType){ super.setFunctionType(functionType);}
   public void setParameters(com.lanlaria.safe.objects.Parameter[] parameters){ super.setParameters(parameters);}
   public String getFunctionName(){ return super.getFunctionName();}
   public void setLang(String lang){ super.setLang(lang);}
	public String getLang(){ return super.getLang();}
   public int getFunctionType(){ return super.getFunctionType();}
   public com.lanlaria.safe.objects.Parameter[] getParameters(){ return super.getParameters();}
   public void addParameter(com.lanlaria.safe.objects.Parameter obj){ super.addParameter(obj);}
   public void setLog(String log){ super.setLog(log);}
	public String getLog(){ return super.getLog();}
   public void setResources(com.lanlaria.safe.objects.Resource resources[]){ super.setResources(resources);}
   public com.lanlaria.safe.objects.Resource[] getResources(){ return super.getResources();}
   public void addResource(com.lanlaria.safe.objects.Resource resource){ super.addResource(resource);}




	//Output Utils
	public String toString(){ return super.toString();}
	/**
	 * clone and fullClone forward to two distinct superclass methods; both return Object, so
	 * callers must cast the result.
	 */
	public Object clone() { return super.clone();}
   public Object fullClone() { return super.fullClone();}

}
