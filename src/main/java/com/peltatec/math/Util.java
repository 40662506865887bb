/*
 * Float math helpers: angle conversion and normalization, random numbers and shuffling,
 * power-of-two tests, and trig and square root through Android's FloatMath.
 */
package com.peltatec.math;

import android.util.FloatMath;

import java.util.Random;

public class Util
{
	public static final float 	PIby2 = (float) (Math.PI /2), 
								PI = (float) (Math.PI), 
								PItimes2 = (float) (2 * Math.PI);
	private static final float	_180_BY_PI = 57.295776F,
								PI_BY_180 = 0.017453292F;
	
	private static final Random RANDOM = new Random();
	
								
	public static final float toRadians(float deg)
	{
		return PI_BY_180 * deg;
	}
	
	public static final float toDegrees(float rad)
	{
		return _180_BY_PI * rad;
	}
	
	/**
	 * Both bounds are inclusive: Least 1 and Max 6 gives modulus 6 and results 1..6; Max < Least
	 * makes nextInt throw IllegalArgumentException.
	 */
	public static final int getRandomInteger(int Least, int Max)
	{
		int iModulus = Max - Least + 1;
		return Least + RANDOM.nextInt(iModulus);
	}
	
	public static final float getRandomFloat(float Least, float Max)
	{
		float fRandom;
		float fReturnValue;

		fRandom = RANDOM.nextFloat();

		fReturnValue = Least + (Max - Least)*fRandom;

		return fReturnValue;
	}
	
	/**
	 * Fisher-Yates shuffle of the first NoOfElements entries in place: each slot i is swapped with
	 * a random slot from i to the end.
	 */
	public static final boolean generateRandomPermutation(int[] Permutation, int NoOfElements)
	{
		int i, n = NoOfElements-1;
		for(i = 0; i <= n; i++)
		{
			int Destination = getRandomInteger(i, n);
			int Temp = Permutation[Destination];
			Permutation[Destination] = Permutation[i];
			Permutation[i] = Temp;
		}
		return true;
	}
	
	/**
	 * Calculates the smallest power of two that is >= num.
	 * @param num
	 * @return the smallest power of two >= num, or 1 if num <= 0
	 */
	public static final int getNext2Power(int num)
	{
		int power = 0;
		if(num > 0)
        	power = 32 - Integer.numberOfLeadingZeros(num-1);
		return 1 << power;
	}
	
	public static final boolean smartEqualityCheck(int a, int b)
	{
		return (a ^ b) == 0;
	}
	
	public static final boolean isPowerOfTwo(int num)
	{
		return (num > 0 && (num & (num-1)) == 0);
	}
	
	// Calculates principal latitude.				
	public static final float principalLatitude(float _lat)
	{
		// Reduces the angle into [-PI, PI], then reflects values beyond the poles back into
		// [-PI/2, PI/2]; e.g. 2.0 becomes PI - 2.0, about 1.14.
		float lat = _lat % PItimes2;
		
		if(lat > PI)
			lat-= PItimes2;
		else if(lat < -PI)
			lat+= PItimes2;
		
		if(lat > PIby2)
			lat = PI - lat;
		else if(lat < -PIby2)
			lat = -PI - lat;
		
		return lat;
	}		
	
	// Calculates principal longitude.
	public static final float principalLongitude(float _lon)
	{
		// Wraps into [-PI, PI] only; e.g. 4.0 becomes 4.0 - 2*PI, about -2.28.
		float lon = _lon % PItimes2;
		
		if(lon > PI)
			lon-= PItimes2;
		else if(lon < -PI)
			lon+= PItimes2;
		
		return lon;
	}	
	
	public static final float cos(float angle)
	{
		return FloatMath.cos(angle);
	}
	
	public static final float sin(float angle)
	{
		return FloatMath.sin(angle);
	}
	
	public final static float sqrt(float value)
    {
    	return FloatMath.sqrt(value);
    }	
}
