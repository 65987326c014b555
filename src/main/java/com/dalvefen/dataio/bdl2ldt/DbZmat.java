/*
 * Stores one z-matrix row: three reference atom indices, plus the bond length, bond angle and
 * torsion that place an atom relative to them. The set* methods compute these values from 3D
 * positions. bondLen comes from a distance, bondAng from the law of cosines, and faceAng is a
 * signed dihedral. clone copies the base data and all six fields into a fresh instance.
 */
package com.dalvefen.dataio.bdl2ldt;

import com.scigress.math.Vertex3D;

public class DbZmat extends DbComp
{
    public int index0; // 1-based atom index, matching the indices of the bond components.
    public int index1; // 1-based atom index, matching the indices of the bond components.
    public int index2; // 1-based atom index, matching the indices of the bond components.
    public double bondLen;	// bond length to next atom (Angstrom)
    public double bondAng;	// bond angle to next atom (degree)
    public double faceAng;	// face angle to next atom (degree)

    public DbZmat()
    {
        this.index2 = 0;
        this.index1 = 0;
        this.index0 = 0;
        this.faceAng = 0;
        this.bondAng = 0;
        this.bondLen = 0;
    }

    public DbZmat(int nIndex0, int nIndex1, int nIndex2, double nBondLen, double nBondAng, double nFaceAng)
    {
        this.index0 = nIndex0;
        this.index1 = nIndex1;
        this.index2 = nIndex2;
        this.bondLen = nBondLen;
        this.bondAng = nBondAng;
        this.faceAng = nFaceAng;
    }

    @Override
    public DbZmat clone()
    {
        DbZmat newZmat = new DbZmat();
        this.copyInto(newZmat);
        return newZmat;
    }


    //
    // Copies the base data and the z-matrix values into the given instance.
    //
    private void copyInto(DbZmat newZmat)
    {
        super.copyInto(newZmat);
        newZmat.index0 = this.index0;
        newZmat.index1 = this.index1;
        newZmat.index2 = this.index2;
        newZmat.bondLen = this.bondLen;
        newZmat.bondAng = this.bondAng;
        newZmat.faceAng = this.faceAng;
    }

    //----------------------------------------------------
    public void setBond(Vertex3D v0, Vertex3D v1)
    {
        // Length of the difference vector; for example, points (1,0,0) and (0,0,0) give 1.0.
        Vertex3D v01 = Vertex3D.subtract(v0, v1);

        this.bondLen = v01.getAbsolute();
    }

    //----------------------------------------------------
    public void setAngle(Vertex3D v0, Vertex3D v1, Vertex3D v2)
    {
        Vertex3D v01 = Vertex3D.subtract(v0, v1);
        Vertex3D v12 = Vertex3D.subtract(v1, v2);
        Vertex3D v20 = Vertex3D.subtract(v2, v0);

        double abs01 = v01.getAbsolute();
        double abs12 = v12.getAbsolute();
        double abs20 = v20.getAbsolute();

        double cosVal = 0;

        // Angle at v1 from the three side lengths. With v0=(1,0,0), v1=(0,0,0) and v2=(0,1,0), the
        // sides are 1, 1 and √2, so cosVal = (1+1−2)/2 = 0 and bondAng is 90. If either side
        // touching v1 has zero length, cosVal stays 0 and bondAng is also 90.
        if ((abs01 != 0) && (abs12 != 0))
        {
            cosVal = (abs01 * abs01 + abs12 * abs12 - abs20 * abs20) / (2 * abs01 * abs12);

            // Rounding can push the ratio just past ±1, where Math.acos would return NaN.
            if (cosVal < -1)
                cosVal = -1;
            else if (cosVal > 1)
                cosVal = 1;
        }

        this.bondAng = Math.toDegrees(Math.acos(cosVal));
    }

    //----------------------------------------------------
    public void setTorsion(Vertex3D v0, Vertex3D v1, Vertex3D v2, Vertex3D v3)
    {
        Vertex3D v01 = Vertex3D.subtract(v0, v1);
        Vertex3D v21 = Vertex3D.subtract(v2, v1);
        Vertex3D v31 = Vertex3D.subtract(v3, v1);

        Vertex3D vv02 = new Vertex3D();

        // Crossing v01 and v31 with the central axis v21 gives the normals of the plane through
        // v0, v1, v2 and the plane through v3, v1, v2.
        vv02.x = v01.y * v21.z - v21.y * v01.z;
        vv02.y = v01.z * v21.x - v21.z * v01.x;
        vv02.z = v01.x * v21.y - v21.x * v01.y;

        Vertex3D vv32 = new Vertex3D();
        vv32.x = v31.y * v21.z - v21.y * v31.z;
        vv32.y = v31.z * v21.x - v21.z * v31.x;
        vv32.z = v31.x * v21.y - v21.x * v31.y;

        double abs02 = vv02.getAbsolute();
        double abs32 = vv32.getAbsolute();

        double cosVal = 0;

        // A zero normal means three of the points are collinear; cosVal then stays 0, which gives
        // 90 degrees.
        if ((abs02 != 0) && (abs32 != 0))
        {
            cosVal = (vv02.x * vv32.x + vv02.y * vv32.y + vv02.z * vv32.z) / (abs02 * abs32);

            if (cosVal < -1)
                cosVal = -1;
            else if (cosVal > 1)
                cosVal = 1;
        }

        this.faceAng = Math.toDegrees(Math.acos(cosVal));

        // acos yields only 0 to 180. The sign of v01 dotted with the other plane's normal decides
        // whether faceAng is negated, so faceAng ranges over -180 to 180. Coplanar points on
        // opposite sides give cosVal −1, sinVal 0, and faceAng +180.
        double sinVal = v01.x * vv32.x + v01.y * vv32.y + v01.z * vv32.z;

        if (sinVal < 0)
            this.faceAng = -(this.faceAng);
    }
}
