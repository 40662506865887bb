/*
 * An arbitrary rows-by-cols float matrix stored row-major, whose shape is fixed at construction.
 * The static transpose, product, sum and difference methods each build a new matrix and return
 * null when an operand is null or the shapes do not fit. index(i, j) uses the instance's own
 * column count, so code working with two matrices must call index on the matrix it is addressing.
 */
package com.peltatec.math;

public class MatrixF extends IClonable
{
	private final int rows, cols, size;
	private final float[] backingArray;
	
	
	public static final MatrixF getTransposeOf(MatrixF mat)
	{
		final MatrixF t;
		if(mat == null)
			t = null;
		else
		{
			// The result has the swapped shape, and t.index uses t's column count, which is
			// mat.rows.
			t = new MatrixF(mat.cols, mat.rows);
			float[] tArr = t.backingArray;
			float[] arr = mat.backingArray;
			for(int i = 0; i < mat.cols; i++)
				for(int j = 0; j < mat.rows; j++)
					tArr[t.index(i,j)] = arr[mat.index(j,i)];
		}
		return t;
	}
	
	public final static MatrixF getProduct(MatrixF left, MatrixF right)
	{
		MatrixF 	productMat = null;
		
		if(left!=null && right!=null)
		{
			final int m = left.rows, n = left.cols, p;
				
			// Requires left.cols == right.rows, e.g. 2x3 times 3x4 gives 2x4; otherwise null.
			if(right.rows != n)
				return null;
			else
			   	p = right.cols;
			
			// A new matrix is all zeros, which lets the triple loop accumulate with +=.
			productMat = new MatrixF(m,p);
			
			float[] 	productMatArr = productMat.backingArray,
						leftArr = left.backingArray,
						rightArr = right.backingArray;
			
			for(int i = 0; i < m; i++)
				for(int j = 0; j < p; j++)
					for(int k = 0; k < n; k++)
						productMatArr[productMat.index(i,j)] += leftArr[left.index(i,k)] * rightArr[right.index(k,j)];
		}
		return productMat;
	}
	
	public final static MatrixF getSum(MatrixF left, MatrixF right)
	{
		MatrixF sumMat = null;
		if((left!=null && right!=null))
		{
			final int m = left.rows, n = left.cols;
			
			// Sum and difference need identical shapes, so matching shapes can be added flat,
			// entry by entry, over size entries.
			if(m != right.rows || n != right.cols)
				return null;
			else
			{
				sumMat = new MatrixF(m,n);
				
				float[] 	sumMatArr = sumMat.backingArray,
							leftArr = left.backingArray,
							rightArr = right.backingArray;
				
				for(int i = 0, size = left.size; i < size; i++)
					sumMatArr[i] = leftArr[i] + rightArr[i];
			}
		}
		return sumMat;
	}
	
	public final static MatrixF getDifference(MatrixF left, MatrixF right)
	{
		MatrixF diffMat = null;
		if((left!=null && right!=null))
		{
			final int m = left.rows, n = left.cols;
			
			if(m != right.rows || n != right.cols)
				return null;
			else
			{
				diffMat = new MatrixF(m,n);
				
				float[] 	diffMatArr = diffMat.backingArray,
							leftArr = left.backingArray,
							rightArr = right.backingArray;
				
				for(int i = 0, size = left.size; i < size; i++)
					diffMatArr[i] = leftArr[i] - rightArr[i];
			}
		}
		return diffMat;
	}
	
	
	protected final int row(int index)
	{
		return (index / cols);
	}
	
	protected final int col(int index)
	{
		return (index % cols);
	}

	/**
	 * Row-major flat index cols * i + j; for a 3-column matrix, index(1, 2) = 5.
	 */
	protected final int index(int i, int j)
	{
		return cols * i + j;
	}
	
	/**
	 * Rejects a zero or negative dimension by throwing; the array starts all zeros.
	 */
	public MatrixF(int rows, int cols) // constructs null matrix
	{
		if(rows < 1 || cols < 1)
			throw new ExceptionInInitializerError("rows, cols input not proper..");
		
		this.rows = rows;
		this.cols = cols;
		this.size = rows * cols;
		backingArray = new float[this.size];
	}
	
	public MatrixF(MatrixF other) 
	{ 
		if(other == null)
		{
			throw new ExceptionInInitializerError("input matrix other is null");
		}
		
		rows = other.rows;
		cols = other.cols;
		size = rows * cols;
		backingArray = new float[size];
		// Copies the data so the new matrix does not share storage with other.
		System.arraycopy(other.backingArray, 0, backingArray, 0, size);
	}
	
	public final MatrixF clone() 
	{ 
		return new MatrixF(this);
	}
	
	public final float[] getArray() 
	{
		final float[] retArr = new float[size];
		System.arraycopy(backingArray, 0, retArr, 0, size);
		return retArr;
	}
	
	public final void put(int i, int j, float val) 
	{
		backingArray[index(i,j)] = val;
	}
	
	public final void put(int i, float val) 
	{
		// Writes by flat row-major index.
		backingArray[i] = val;
	}
	
	public final float get(int i, int j) 
	{
		return backingArray[index(i,j)];
	}
	
	
}
