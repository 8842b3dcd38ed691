/*
 * Picks message priorities at random in proportion to weights given as priority and weight pairs.
 * The constructor expands the pairs into a lookup array in which each priority appears once per
 * unit of weight, so a uniform random index returns each priority with its weighted share.
 */
package com.dorlavan.pubsub.sdkperf.core;

import java.util.Random;

public class MessagePriorityGenerator
implements
Cloneable
{
    private Random random_m = new Random();

    private int[] msgPrioritiesArray_m = null;

    /**
     * Used by clone() to build a copy without rebuilding the priority array
     */
    private MessagePriorityGenerator()
    {
    }

    public MessagePriorityGenerator(int[] msgPrioritiesInt)
    {
        int arraySize = 0;
        
        // Input alternates priority then weight, so an odd length leaves a priority without a
        // weight.
        if(msgPrioritiesInt.length % 2 != 0)
        {
            throw new IllegalArgumentException("Message priority list must be dividable by two.");
        }
        
        /* First get the size of the array */
        for(int i=1;i < msgPrioritiesInt.length;i+=2) 
        {
            arraySize += msgPrioritiesInt[i];
        }

        // Length is the sum of weights, e.g. {4,2,9,1} gives three slots filled as 4,4,9.
        msgPrioritiesArray_m = new int[arraySize];
        
        int msgPrioritiesArrayPtr = 0;
        int i = 0;
        
        while( i < msgPrioritiesInt.length )
        {
            int priority = msgPrioritiesInt[i++];
            int priorityWeight = msgPrioritiesInt[i++];
            for(int j=0;j < priorityWeight;j++)
            {
                msgPrioritiesArray_m[msgPrioritiesArrayPtr++] = priority;
            }
        }
    }

    public int getRandomPriority()
    {
        // With slots 4,4,9, priority 4 comes back about two times in three; an empty array makes
        // nextInt throw.
        return msgPrioritiesArray_m[random_m.nextInt(msgPrioritiesArray_m.length)];
    }

    @Override
    protected Object clone()
    throws CloneNotSupportedException
    {
        MessagePriorityGenerator mpg = new MessagePriorityGenerator();
        // The copy gets its own array and, through the field initializer, its own Random.
        mpg.msgPrioritiesArray_m = msgPrioritiesArray_m.clone();
        return mpg;
    }
}
