/*
 * A fixed 4x4 float matrix stored row-major in a 16-element array, for 3D transforms. Static
 * methods do the real work, and the instance methods mostly forward to them with this as the
 * operand. Methods that make a new matrix return null when an operand is null, and methods that
 * change a matrix in place return false without touching it. All element reads and writes go
 * through index(i, j). Vectors are treated as homogeneous points with w = 1, and the result is
 * divided by the computed w.
 */
package com.peltatec.math;

import com.peltatec.math.geom.Vec3F;

public class Matrix44F extends IClonable
{
	public static final int ROWS = 4, COLS = 4, SIZE = 16;

	/**
	 * Template data copied by the no-arg constructor, identityMatrix() and makeIdentity(), so no
	 * caller ever writes into this array itself.
	 */
	private static final float[] IDENTITY_MATRIX_DATA =
	{
		1, 0, 0, 0,
		0, 1, 0, 0,
		0, 0, 1, 0,
		0, 0, 0, 1
	};
	public static final Matrix44F IDENTITY_MATRIX = new Matrix44F(IDENTITY_MATRIX_DATA);

	private static final float[] NULL_MATRIX_DATA =
	{
		0, 0, 0, 0,
		0, 0, 0, 0,
		0, 0, 0, 0,
		0, 0, 0, 0
	};
	public static final Matrix44F NULL_MATRIX = new Matrix44F(NULL_MATRIX_DATA);

	/* Lowest level statics - row(), col(), index(int, int), copyArray() */

	protected final float[] backingArray = new float[SIZE]; 
	
	/**
	 * Row of a flat index: index / 4 as an unsigned shift, e.g. row(11) = 2.
	 */
	protected static final int row(int index)
	{
		return (index >>> 2);
	}
	
	/**
	 * Column of a flat index: index mod 4 via the low two bits, e.g. col(11) = 3.
	 */
	protected static final int col(int index)
	{
		return (index & 3);
	}
	
	/**
	 * Row-major flat index i * 4 + j, e.g. index(2, 3) = 11; no bounds check is done here.
	 */
	protected static final int index(int i, int j)
	{
		return (i << 2) + j;
	}
	
	/**
	 * Copies the first four entries of each of rows 0..3 into consecutive blocks of four; short
	 * rows or fewer than four rows throw from arraycopy or array indexing rather than returning
	 * false.
	 */
	protected static final boolean copyArray(float[] dst, float[][] src)
	{
		boolean result = false;
		if(dst!=null && src!=null)
		{
			for(int i = 0; i < 4; i++)
				System.arraycopy(src[i], 0, dst, i<<2, 4); //i*4 is done as (i<<2)
			result = true;
		}
		return result;
	}
	
	/**
	 * Returns false and copies nothing when either array is null or shorter than 16; longer arrays
	 * copy only their first 16 entries.
	 */
	protected static final boolean copyArray(float[] dst, float[] src)
	{
		boolean result = false;
		if( (dst!=null && src!=null) && 
			(src.length>=SIZE && dst.length>=SIZE)	)
		{
			System.arraycopy(src, 0, dst, 0, SIZE);
			result = true;
		}
		return result;
	}
	
	public static final boolean copyMatrix44F(Matrix44F dst, Matrix44F src)
	{
		return (dst!=null && src!=null)?(copyArray(dst.backingArray, src.backingArray)):(false);
	}
	
	/* Constructors */
	
	// Construct an identity matrix
	public Matrix44F() 
	{ 
		set(IDENTITY_MATRIX_DATA);
	}
	
	// Construct from Matrix44F object
	public Matrix44F(Matrix44F other)
	{ 		
		// A null argument throws NullPointerException on the field access, unlike the static
		// helpers that return false.
		copyArray(backingArray, other.backingArray);
	}
	
	// Construct from float array
	public Matrix44F(float[] _array) 
	{
		// If the array is null or under 16 entries the copy is skipped and the matrix keeps its
		// zero-initialized contents.
		copyArray(backingArray, _array);
	}
	
	// Construct from 2D float array
	public Matrix44F(float[][] _array)
	{
		copyArray(backingArray, _array);
	}
	
	/* Methods of the class */
	
	// Static versions of methods, often of explicit benefit in algorithms. 	
	public static final Matrix44F identityMatrix()
	{
		return new Matrix44F(IDENTITY_MATRIX_DATA);
	}
	
	public static final Matrix44F nullMatrix()
	{
		return new Matrix44F(NULL_MATRIX_DATA);
	}
	
	public static final boolean makeIdentity(Matrix44F mat)
	{
		return mat.set(IDENTITY_MATRIX_DATA);
	}
	
	public static final boolean makeNull(Matrix44F mat)
	{
		return mat.set(NULL_MATRIX_DATA);
	}
	
	// transposes in place
	public static final boolean transpose(Matrix44F mat)
	{
		// Swaps each pair below and above the diagonal exactly once because j runs only up to i;
		// the diagonal stays put.
		if(mat!=null)
		{
			float[] array = mat.backingArray;
			for(int i = 0; i < 4; i++)
			{
				for(int j = 0; j < i; j++)
				{
					float temp = array[index(i,j)];
					array[index(i,j)] = array[index(j,i)];
					array[index(j,i)] = temp;
				}
			}
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public static final Matrix44F getTransposeOf(Matrix44F mat)
	{
		Matrix44F transpose;
		if(mat == null)
		{
			transpose = null;
		}
		else
		{
			// Works on a clone so the argument is left unchanged.
			transpose = mat.clone();
			transpose(transpose);
		}
		return transpose;
	}
	
	/**
	 * Gauss-Jordan elimination with partial pivoting on a scratch copy, applying every row
	 * operation to an identity matrix as well, so that identity becomes the inverse once the
	 * scratch copy is reduced to identity.
	 */
	public static final Matrix44F getInverseOf(Matrix44F mat)
	{
		if(mat != null)
		{
			Matrix44F inv = Matrix44F.identityMatrix();
			float[] invArr = inv.backingArray;
			float[] matArr = mat.backingArray;
			
			float[] tmp = new float[SIZE];
			copyArray(tmp, matArr);
			
			for(int i = 0; i < 4; i++)
			{
				int swap = i;
				
				// Picks the row at or below i with the largest absolute value in column i as the
				// pivot, which limits float error.
				for(int j = i+1; j < 4; j++)
					if(Math.abs(tmp[index(j,i)]) > Math.abs(tmp[index(i,i)]))
						swap = j;
				
				if(swap != i)
				{
					double t;
					for(int k = 0; k < 4; k++)
					{
						t = tmp[index(i,k)];
						tmp[index(i,k)] = tmp[index(swap,k)];
						tmp[index(swap,k)] = (float)t;
						
						t = invArr[index(i,k)];
						invArr[index(i,k)] = invArr[index(swap,k)];
						invArr[index(swap,k)] = (float)t;
					}
				}
				
				// An exact zero pivot after the swap means the matrix is singular, and null is
				// returned.
				if(tmp[index(i, i)] == 0f)
					return null;
				
				double t = tmp[index(i,i)];
				
				// Scales the pivot row so the pivot becomes 1; t is read first because tmp[i][i]
				// itself changes during the loop.
				for(int k = 0; k < 4; k++)
				{
					tmp[index(i,k)] /= (float)t; 
					invArr[index(i,k)] /= (float)t;
				}
				
				// Clears column i in every other row by subtracting the pivot row times that row's
				// column-i entry.
				for(int j = 0; j < 4; j++)
				{
					if(j != i)
					{
						t = tmp[index(j,i)];
						for(int k = 0; k < 4; k++)
						{
							tmp[index(j,k)] -= tmp[index(i,k)] * (float)t;
							invArr[index(j,k)] -= invArr[index(i,k)] * (float)t;
						}
					}
				}
			}
			return inv;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Expands along column 0 with alternating sign per row i; each 3x3 minor is then expanded
	 * along column 1 over rows j taken cyclically after i, using 2x2 minors from columns 2 and 3
	 * on the two rows k and k1 left over. A null matrix yields NaN.
	 */
	public final static float determinant(Matrix44F mat)
	{
		if(mat == null)
			return Float.NaN;
		
		float[] arr = mat.backingArray;
		float det = 0, sign = +1;
		
		for(int i = 0; i < 4; i++)
		{
			float det1 = 0, sign1 = +1;
			
			for(int j = (i+1)%4; j != i; j = (j+1)%4)
			{
				int k = j;
				// k and k1 step cyclically past rows already used, so i, j, k, k1 are always four
				// distinct rows.
				while(k == j || k == i)
					k = (k+1)%4;
				
				int k1 = (k+1)%4;
				while(k1 == k || k1 == j || k1 == i)
					k1 = (k1+1)%4;
				
				det1 += arr[index(j,1)] * sign1 * (arr[index(k,2)]*arr[index(k1,3)] - arr[index(k1,2)]*arr[index(k,3)]);
			}
			
			det += arr[index(i,0)] * sign * det1;
			sign *= -1;
		}
		
		return det;
	}
	
	public final static boolean invert(Matrix44F mat)
	{
		// When the inverse is null, set(null) returns false and mat keeps its old values.
		return (mat==null)?false:mat.set(getInverseOf(mat));
	}
	
	// Get new Matrix as result of multiplication			
	public final static Matrix44F getProduct(Matrix44F left, Matrix44F right)
	{
		Matrix44F productMat;
		if(left==null || right==null)
			productMat = null;
		else
		{
			// Starts from zeros so the inner loop can accumulate with +=.
			productMat = Matrix44F.nullMatrix();
			
			float[] 	productMatArr = productMat.backingArray,
						leftArr = left.backingArray,
						rightArr = right.backingArray;
			
			for(int i = 0; i < 4; i++)
				for(int j = 0; j < 4; j++)
					for(int k = 0; k < 4; k++)
						productMatArr[index(i,j)] += leftArr[index(i,k)] * rightArr[index(k,j)];
		}
		
		return productMat;
	}
	
	// row vector times matrix, with homogeneous divide
	public final static Vec3F getProduct(Vec3F rowVec, Matrix44F mat)
	{
		final Vec3F product; 
		if(rowVec == null || mat == null)
			product = null;
		else
		{
			float[] 	origVec = rowVec.toArray(),
						newVec = new float[] {0, 0, 0},
						matArr = mat.backingArray;
			float 		w = 0;
			int 		k;
			
			for(k = 0; k < 3; k++)
				w += origVec[k] * matArr[index(k,3)];
			
			w += matArr[index(3,3)];
			
			if(w != 0)
			{			
				for(int j = 0; j < 3; j++)
				{
					
					for(k = 0; k < 3; k++)
						newVec[j] += origVec[k] * matArr[index(k,j)];
					
					newVec[j] += matArr[index(3,j)];
				}
				// Division is skipped when w is exactly 1, the usual case for affine matrices.
				if(w != 1)
				{
					float div = 1.0f/w;
					for(k = 0; k < 3; k++)
						newVec[k] *= div;
				}
				product = new Vec3F(newVec);
			}
			else
			{
				product = null;
			}
		}
		
		return product;
	}
	
	// matrix times column vector, with homogeneous divide
	public final static Vec3F getProduct(Matrix44F mat, Vec3F colVec)
	{
		final Vec3F product;
		if(colVec == null || mat == null)
			product = null;
		else
		{
			float[] 	origVec = colVec.toArray(),
						newVec = new float[] {0, 0, 0},
						matArr = mat.backingArray;
			float 		w = 0;
			int 		k;
			
			for(k = 0; k < 3; k++)
				w += matArr[index(3,k)] * origVec[k];
			
			w += matArr[index(3,3)];
			
			if(w != 0)
			{			
				for(int i = 0; i < 3; i++)
				{
					
					for(k = 0; k < 3; k++)
						newVec[i] += matArr[index(i,k)] * origVec[k];
					
					newVec[i] += matArr[index(i,3)];
				}
				if(w != 1)
				{
					float div = 1.0f/w;
					for(k = 0; k < 3; k++)
						newVec[k] *= div;
				}
				product = new Vec3F(newVec);
			}
			else
			{
				product = null;
			}
		}
		return product;
	}

	// Element-wise addition			
	public final static Matrix44F getSum(Matrix44F left, Matrix44F right)
	{		
		Matrix44F sumMat;
		if(left==null || right==null)
			sumMat = null;
		else
		{
			// Starts from a fresh zero matrix and overwrites each of the 16 entries, so neither
			// operand is modified.
			sumMat = Matrix44F.nullMatrix();
			
			float[] 	sumMatArr = sumMat.backingArray,
						leftArr = left.backingArray,
						rightArr = right.backingArray;

			for(int i = 0; i < SIZE; i++)
				sumMatArr[i] = leftArr[i] + rightArr[i];
		}
		return sumMat;
	}
	
	// Element-wise subtraction
	public final static Matrix44F getDifference(Matrix44F left, Matrix44F right)
	{	
		Matrix44F sumMat;
		if(left==null || right==null)
			sumMat = null;
		else
		{
			sumMat = Matrix44F.nullMatrix();

			float[]		diffMatArr = sumMat.backingArray,
						leftArr = left.backingArray,
						rightArr = right.backingArray;

			for(int i = 0; i < SIZE; i++)
				diffMatArr[i] = leftArr[i] - rightArr[i];
		}		
		return sumMat;
	}			
	
	public Matrix44F clone() 
	{ 
		return new Matrix44F(this);
	}
	
	// aliases to static methods operating on itself
	public final boolean transpose()
	{
		return transpose(this);
	}
	
	public final Matrix44F getTranspose()
	{
		return getTransposeOf(this);
	}
	
	// for setting values of elements
	public final boolean set(Matrix44F other)
	{
		return (other==null)?false:copyArray(backingArray, other.backingArray);
	}
	
	public final boolean set(float[][] _array)
	{
		return copyArray(backingArray, _array);
	}
	
	public final boolean set(float[] _array)
	{
		return copyArray(backingArray, _array);
	}
	
	// Element-access methods
	public final void makeIdentity()
	{
		Matrix44F.makeIdentity(this);
	}
	
	public final float[] getArray() 
	{
		final float[] retArr = new float[SIZE];
		copyArray(retArr, backingArray);
		return retArr;
	}
	
	public final void put(int i, int j, float val) 
	{
		backingArray[index(i,j)] = val;
	}
	
	public final void put(int i, float val) 
	{
		backingArray[i] = val;
	}
	
	public final float get(int i, int j) 
	{
		return backingArray[index(i,j)];
	}
	
	public Matrix44F inverse()
	{
		return Matrix44F.getInverseOf(this);
	}
	
	public final boolean invert()
	{
		return Matrix44F.invert(this);
	}
	
	/**
	 * Replaces this with this * right; a null right makes getProduct return null and set return
	 * false, leaving this unchanged.
	 */
	public final boolean multiplyFromLeft(Matrix44F right)
	{
		return set(Matrix44F.getProduct(this, right));
	}
	
	/**
	 * Replaces this with left * this.
	 */
	public final boolean multiplyFromRight(Matrix44F left)
	{
		return set(Matrix44F.getProduct(left, this));
	}
	
	public final float det()
	{
		return Matrix44F.determinant(this);
	}
	
	public String toString()
	{			
		String str = new String();
		
		for(int i = 0; i < 4; i++)
		{
			for(int j = 0; j < 4; j++)
			{
				float val = backingArray[index(i, j)];
				// A NaN ends the current row after writing "Nan", so later entries in that row are
				// not printed.
				if(Float.isNaN(val))
				{
					str += "Nan\t"; 
					break;
				}
				// Formats each value to three significant digits.
				str += String.format("%.3g ", new Float(val));
			}	
			str += "\n";
		}

		return str;
	}
}
