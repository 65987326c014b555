/*
 * Holds a list of trajectory entries along with a set of 3×3 transformation matrices and two cells
 * tied to the first and last matrix. createHmatrix must run before setHmatrix, because it
 * allocates the matrices. setHmatrix stores each matrix and also passes slot 0 to bgnCell and the
 * last slot to endCell. clone builds an independent copy of the entries, matrices and cells.
 */
package com.dalvefen.dataio.bdl2ldt;

public class DbTrajectorySet extends DbCompSet<DbTrajectory>
{
    /**
     * Number of matrices allocated in hMat; clone uses it to size the copy, and setHmatrix uses it
     * to recognize the last slot.
     */
    private int hMatCount = 0;
    private double[][][] hMat = null;	// transformation matrices
    private DbHmatCell bgnCell;		// beginning cell
    private DbHmatCell endCell;		// ending cell

    @Override
    public DbTrajectorySet clone()
    {
        DbTrajectorySet newTrajSet = new DbTrajectorySet();

        if (!this.getList().isEmpty())
        {
            for (DbTrajectory elem : this.getList())
            {
                DbTrajectory newElem = elem.clone();
                newTrajSet.getList().add(newElem);
            }
        }

        //
        // Copying class-specific public/private member variables:
        //
        newTrajSet.hMatCount = this.hMatCount;

        //
        // copy: private double[][][] hMat -> newTrajSet.hMat
        //
        newTrajSet.hMat = new double[this.hMatCount][3][3];
        for (int hMatId = 0; hMatId < this.hMatCount; hMatId++)
        {
            for (int i = 0; i < 3; i++)
            {
                for (int j = 0; j < 3; j++)
                {
                    newTrajSet.hMat[hMatId][i][j] = this.hMat[hMatId][i][j];
                }
            }
        }

        newTrajSet.bgnCell = (this.bgnCell != null) ? this.bgnCell.clone() : null;
        newTrajSet.endCell = (this.endCell != null) ? this.endCell.clone() : null;

        return newTrajSet;
    }

    //----------------------------------------------------
    public void createHmatrix(int nCount)
    {
        if  (this.hMat != null)
            this.hMat = null;

        if (nCount > 0)
        {
            this.hMatCount = nCount;
            this.hMat = new double[this.hMatCount][3][3];
            for (int hMatId = 0; hMatId < this.hMatCount; hMatId++)
            {
                for (int i = 0; i < 3; i++)
                {
                    for (int j = 0; j < 3; j++)
                    {
                        // Every matrix starts as the identity {{1,0,0},{0,1,0},{0,0,1}}, so slots
                        // that setHmatrix never overwrites still hold the identity.
                        this.hMat[hMatId][i][j] = (i == j) ? 1 : 0;
                    }
                }
            }
        }
    }

    public void setHmatrix(int hMatId, double[][] mat)
    {
        // Values are copied element by element into the existing slot, so the stored matrix does
        // not share rows with mat.
        for (int i = 0; i < 3; i++)
        {
            for (int j = 0; j < 3; j++)
                this.hMat[hMatId][i][j] = mat[i][j];
        }

        // With hMatCount 4, slot 0 updates bgnCell, slot 3 updates endCell, and slots 1 and 2
        // update neither. With hMatCount 1, slot 0 reaches only bgnCell because of the else-if.
        if  (hMatId == 0)
            this.bgnCell.setHmatrix(mat);
        else if (hMatId == (this.hMatCount-1))
            this.endCell.setHmatrix(mat);
    }
}
