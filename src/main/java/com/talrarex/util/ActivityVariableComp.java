/*
 * Orders ActivityVariable objects by absolute iID, comparing view names case-insensitively only
 * when both ids are 0 or both are 999.
 */
package com.talrarex.util;

import java.util.Comparator;

public class ActivityVariableComp implements Comparator<ActivityVariable>
{
    @Override
    public int compare(ActivityVariable o1, ActivityVariable o2)
    {
        int iID1 = o1.iID;
        int iID2 = o2.iID;

        if( (iID1==0 && iID2==0) || (iID1==999 && iID2==999) )
        {
            String s1 = o1.getM_sVariableViewName();
            String s2 = o2.getM_sVariableViewName();

            return s1.compareToIgnoreCase(s2);
        }
        else
        {
            // Ids -5 and 5 compare as equal here.
            return ( Math.abs(iID1) - Math.abs(iID2) );
        }
    }
}
