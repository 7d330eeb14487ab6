/*
 * Orders CallDetails objects: HIGH priority comes first, LOW comes last, and equal priorities sort
 * by ascending call ID, while a CHECKED_OUT call compares equal to anything. With the two-argument
 * constructor, each comparison also bumps the first argument when it is LOW or NORMAL. It calls
 * upgrade once the bump count reaches that priority's threshold, so sorting itself changes
 * priorities.
 */
package com.lanlaria.safe.manager.resource;

import com.lanlaria.safe.constants.CallConstants;
import com.lanlaria.safe.objects.CallDetails;
import com.lanlaria.safe.objects.ResourceStatus;

import java.util.Comparator;

public class CallResourcePrioritySorter
  implements Comparator
{
  private static final String INTERNALVERSION = "1.0";
  private int m_lowPromoteThreshold;
  private int m_normalPromoteThreshold;
  /**
   * Set true only by the no-argument constructor; both thresholds then stay 0 and are never read.
   */
  private boolean m_noBumping = false;

  public CallResourcePrioritySorter()
  {
    this.m_noBumping = true;
  }

  public CallResourcePrioritySorter(int lowPromoteThreshold, int normalPromoteThreshold)
  {
    this.m_lowPromoteThreshold = lowPromoteThreshold;

    this.m_normalPromoteThreshold = normalPromoteThreshold;
  }

  public int compare(Object o1, Object o2)
  {
    try
    {
      if (!(o1 instanceof CallDetails))
        return 0;
      if (!(o2 instanceof CallDetails)) {
        return 0;
      }
      CallDetails c1 = (CallDetails)o1;
      CallDetails c2 = (CallDetails)o2;

      ResourceStatus resourceStatus = c1.getResourceStatus();
      if (resourceStatus.equals(ResourceStatus.CHECKED_OUT)) {
        return 0;
      }
      // Bumping happens before c2 is checked, so c1 is bumped even when c2 turns out to be checked
      // out and the result is 0.
      if (!this.m_noBumping) {
        if (c1.getPriority() == CallConstants.LOW) {
          c1.bump();

          if (c1.getNumberOfBumps() >= this.m_lowPromoteThreshold)
            c1.upgrade(); 
        }
        else if (c1.getPriority() == CallConstants.NORMAL)
        {
          c1.bump();

          if (c1.getNumberOfBumps() >= this.m_normalPromoteThreshold) {
            c1.upgrade();
          }
        }
      }
      if (c2.getResourceStatus().equals(ResourceStatus.CHECKED_OUT)) {
        return 0;
      }

      // Equal priorities sort by ascending call ID. This branch returns 0 only when both call IDs
      // are the same.
      if (c1.getPriority() == c2.getPriority()) {
        if (c1.getCallID() > c2.getCallID()) {
          return 1;
        }
        if (c1.getCallID() == c2.getCallID()) {
          return 0;
        }
        return -1;
      }
      // Priorities differ here, so c1 ranks first if it is HIGH or c2 is LOW; e.g. NORMAL against
      // LOW returns -1, while NORMAL against HIGH falls through to 1.
      if ((c1.getPriority() == CallConstants.HIGH) || (c2.getPriority() == CallConstants.LOW)) {
        return -1;
      }

      return 1;
    }
    catch (Exception ex)
    {
    }
    // Any exception, such as a null resource status on c1 or c2, also ends in 0.
    return 0;
  }
}
