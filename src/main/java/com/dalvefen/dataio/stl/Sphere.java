/*
 * Builds a unit sphere mesh centred on the origin as latitude rings with single pole vertices,
 * then emits scaled and shifted copies as STL facets. create fills template triangles once, each
 * made of three vertices and a normal. genTriangleList copies them into a placement buffer for a
 * given centre and radius. beginPrint, print and endPrint write the solid header, the facets and
 * the footer, and they are meant to be called in that order.
 */
package com.dalvefen.dataio.stl;

import com.scigress.math.Vertex3D;

import java.io.PrintWriter;
import java.util.Locale;

public class Sphere
{
   /**
    * Steps around the axis, which is twice the latitude count.
    */
   private int m_nDivV; 
   private int m_nDivH;
   /**
    * Interior latitude rings from just below the top pole to just above the bottom pole; the poles
    * themselves are not stored here.
    */
   private Vertex3D[][] m_ppV;
   private int m_nTriangle;
   private Vertex3D[][] m_ppT;
   private Vertex3D[][] m_ppB;
  
   public Sphere()
   {
      this(8);
   }      
      
   public Sphere(int nDiv)
   {
      setDiv(nDiv);
      create();
   }
  
   public int getTriangleCount()   { return m_nTriangle; }
   /**
    * Returns the live placement buffer rather than a copy. Its entries are null until
    * genTriangleList has run, and they change with every later call.
    */
   public Vertex3D[][] getTriangleList()   { return m_ppB; }
  
   private void setDiv(int nDiv)
   {
      m_nDivV = nDiv * 2;
      m_nDivH = nDiv;
   }
  
   private void create()
   {
      // With nDiv latitude bands there are nDiv - 1 interior rings, so nDiv must be at least 2 for
      // the pole fans to have a ring to use.
      int nDivHm1 = m_nDivH - 1;
      
      m_ppV = new Vertex3D[nDivHm1][];
      int i;
      for(i = 0; i < nDivHm1; i ++)  {
         m_ppV[i] = new Vertex3D[m_nDivV];
         for(int j = 0; j < m_nDivV; j ++)
            m_ppV[i][j] = new Vertex3D();
      }
      
      double dFactorH = Math.PI / m_nDivH;
      double dFactorV = 2.0 * Math.PI / m_nDivV;
      for(i = 0; i < nDivHm1; i ++) {  
         // Ring i sits at polar angle (i + 1) * pi / nDivH measured from +y, so ring 0 lies
         // nearest the top pole.
         double dThe = (i + 1) * dFactorH;
         double dSinThe = Math.sin(dThe);
         double dCosThe = Math.cos(dThe);
         for(int j = 0; j < m_nDivV; j ++) {
            double dPhi = j * dFactorV;
            double dSinPhi = Math.sin(dPhi);
            double dCosPhi = Math.cos(dPhi);
            m_ppV[i][j].x = dSinThe * dSinPhi;
            m_ppV[i][j].y = dCosThe;
            m_ppV[i][j].z = dSinThe * dCosPhi; 
         }
      }
      
      // Each pole fan gives nDivV triangles and each of the nDivH - 2 bands gives 2 * nDivV. These
      // add up to (nDivH - 1) * nDivV * 2, which is 7 * 16 * 2 = 224 for the default nDiv = 8.
      m_nTriangle = nDivHm1 * m_nDivV * 2;
      m_ppT = new Vertex3D[m_nTriangle][];
      m_ppB = new Vertex3D[m_nTriangle][];
      for(i = 0; i < m_nTriangle; i ++) {
         m_ppT[i] = new Vertex3D[4];
         m_ppB[i] = new Vertex3D[4];
      }
      
      int nTriCount = 0; 
      
      Vertex3D vtxYmax = new Vertex3D(0.0, 1.0, 0.0);
      int j;
      // Fan around the top pole, closed by the modulo on the ring index.
      for(j = 0; j < m_nDivV; j ++) {
         Vertex3D vtxNormal = new Vertex3D();
         
         m_ppT[nTriCount][0] = vtxYmax;
         m_ppT[nTriCount][1] = m_ppV[0][j];
         m_ppT[nTriCount][2] = m_ppV[0][(j + 1) % m_nDivV];
         vtxNormal.normalVector(m_ppT[nTriCount]);
         vtxNormal.normalize();
         m_ppT[nTriCount][3] = vtxNormal;
         nTriCount ++;
      }
      
      int nDivHm2 = nDivHm1 - 1;
      for(i = 0; i < nDivHm2; i ++) {
         for(j = 0; j < m_nDivV; j ++) {
            int nIp1 = i + 1;
            int nJp1 = (j + 1) % m_nDivV;
            
            Vertex3D vtxNormal = new Vertex3D();
            
            m_ppT[nTriCount][0] = m_ppV[i][j];
            m_ppT[nTriCount][1] = m_ppV[nIp1][j];
            m_ppT[nTriCount][2] = m_ppV[i][nJp1];
            vtxNormal.normalVector(m_ppT[nTriCount]);
            vtxNormal.normalize();
            m_ppT[nTriCount][3] = vtxNormal;
            nTriCount ++;
            
            m_ppT[nTriCount][0] = m_ppV[i][nJp1];
            m_ppT[nTriCount][1] = m_ppV[nIp1][j];
            m_ppT[nTriCount][2] = m_ppV[nIp1][nJp1];
            // The second triangle of each flat quad reuses the first one's normal.
            m_ppT[nTriCount][3] = vtxNormal;
            nTriCount ++;
         }
      }
      
      Vertex3D vtxYmin = new Vertex3D(0.0, -1.0, 0.0);
      // Fan around the bottom pole on the last ring, with the pole in the middle slot so the
      // winding mirrors the top fan.
      for(j = 0; j < m_nDivV; j ++) {
         Vertex3D vtxNormal = new Vertex3D();
         
         m_ppT[nTriCount][0] = m_ppV[nDivHm2][j];
         m_ppT[nTriCount][1] = vtxYmin;
         m_ppT[nTriCount][2] = m_ppV[nDivHm2][(j + 1) % m_nDivV];
         vtxNormal.normalVector(m_ppT[nTriCount]);
         vtxNormal.normalize();
         m_ppT[nTriCount][3] = vtxNormal;
         nTriCount ++;
      }
   }
   
   public void genTriangleList(Vertex3D vtxPos, double dRadius)
   {
      // Vertices are scaled uniformly and shifted to vtxPos. Normals are copied unchanged, since
      // uniform scaling and translation do not change direction.
      for(int i = 0; i < m_nTriangle; i ++) {
         int j;
         for(j = 0; j < 3; j ++) {
            m_ppB[i][j] = (Vertex3D)m_ppT[i][j].clone();
            m_ppB[i][j].multBy(dRadius);
            m_ppB[i][j].add(vtxPos);
         }
         
         m_ppB[i][j] = (Vertex3D)m_ppT[i][j].clone();
      }
   }
   
   public void beginPrint(PrintWriter pw)
   {
      pw.println("solid SCIGRESS_Model");
   }

   public void print(PrintWriter pw)
   {
      for(int i = 0; i < m_nTriangle; i ++) {
         pw.print("  facet normal ");
         pw.println(String.format(Locale.ROOT, "%.3f %.3f %.3f", m_ppB[i][3].x, 
            m_ppB[i][3].y, m_ppB[i][3].z));
         pw.println("    outer loop");
         
         for(int j = 0; j < 3; j ++) {
            pw.println(String.format(Locale.ROOT, "      vertex %.3f %.3f %.3f", 
               m_ppB[i][j].x, m_ppB[i][j].y, m_ppB[i][j].z));
         }
         
         pw.println("    endloop");
         pw.println("  endfacet");
      }
   }
   
   public void endPrint(PrintWriter pw)
   {
      pw.println("endsolid SCIGRESS_Model");
   }
}
