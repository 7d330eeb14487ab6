package com.lanlaria.safe.api.objects;

/**
* <p>
* <code>Call</code>: the base object for sending Call<br>
* <br>
* The call object contains all the information of a queued call
* that will be excuted by a <code>CallThread</code>
* <br><br>
* @see         	com.lanlaria.safe.thread.CallThread
* @see         	com.lanlaria.safe.objects.Call
* @see            com.lanlaria.safe.objects.Function
* @see            com.lanlaria.safe.objects.FunctionUnix
* @see            com.lanlaria.safe.objects.FunctionJava
* @see          	com.lanlaria.safe.queue.CallQueue
* @see            com.lanlaria.safe.queue.CallBuffer
*/
public class Call extends com.lanlaria.safe.objects.Call {






}
