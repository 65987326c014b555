/*
 * Builds a unit cylinder mesh once and then places copies of it in space as STL facets. The mesh
 * runs from z = 0 to z = 1 with radius 1. create stores each triangle as its three template
 * vertices followed by a normal. genTriangleList scales, rotates and translates those triangles
 * into a separate buffer, so the template stays unchanged and one instance can be reused for many
 * segments. print writes whichever triangles the most recent genTriangleList call produced.
 */
package com.dalvefen.dataio.stl;

import com.scigress.math.Vertex3D;

import java.io.PrintWriter;
import java.util.Locale;

public class Cylinder
{
   private int m_nDivF; 
   private int m_nDivL;
   /**
    * Grid of rim vertices indexed [ring along z][step around the circle]; triangles share these
    * objects rather than copying them.
    */
   private Vertex3D[][] m_ppV;
   private int m_nTriangle;
   /**
    * Template triangles in unit space; each entry holds three vertices and a normal at index 3.
    */
   private Vertex3D[][] m_ppT;
   /**
    * Placed triangles with the same layout as m_ppT, rewritten by each genTriangleList call.
    */
   private Vertex3D[][] m_ppB;
  
   public Cylinder()
   {
      this(8, 8);
   }      
      
   public Cylinder(int nDivF, int nDivL)
   {
      setDiv(nDivF, nDivL);
      create();
   }  
  
   private void setDiv(int nDivF, int nDivL)
   {
      m_nDivF = nDivF;
      m_nDivL = nDivL;
   }
  
   private void create()
   {
      int nDivLp1 = m_nDivL + 1;
      
      m_ppV = new Vertex3D[nDivLp1][];
      int i;
      for(i = 0; i < nDivLp1; i ++)  {
         m_ppV[i] = new Vertex3D[m_nDivF];
         for(int j = 0; j < m_nDivF; j ++)
            m_ppV[i][j] = new Vertex3D();
      }
      
      double dFactorL = 1.0 / m_nDivL;
      double dFactorF = 2.0 * Math.PI / m_nDivF;
      // Ring i sits at z = i / nDivL, so the first ring is at 0 and the last is at 1.
      for(i = 0; i < nDivLp1; i ++) {  
         double dLen = i * dFactorL;
         for(int j = 0; j < m_nDivF; j ++) {
            double dPhi = j * dFactorF;
            double dSinPhi = Math.sin(dPhi);
            double dCosPhi = Math.cos(dPhi);
            m_ppV[i][j].x = dSinPhi;
            m_ppV[i][j].y = dCosPhi;
            m_ppV[i][j].z = dLen; 
         }
      }
      
      // Each side quad gives two triangles and each angular step gives one triangle per cap. With
      // the default 8 by 8 this is 8*8*2 + 8*2 = 144.
      m_nTriangle = m_nDivF * m_nDivL * 2 + m_nDivF * 2;
      m_ppT = new Vertex3D[m_nTriangle][];
      m_ppB = new Vertex3D[m_nTriangle][];
      for(i = 0; i < m_nTriangle; i ++) {
         m_ppT[i] = new Vertex3D[4];
         m_ppB[i] = new Vertex3D[4];
      }
      
      int nTriCount = 0; 
      
      for(i = 0; i < m_nDivL; i ++) {
         for(int j = 0; j < m_nDivF; j ++) {
            int nIp1 = i + 1;
            // The modulo wraps the last angular step back to vertex 0, which closes the tube.
            int nJp1 = (j + 1) % m_nDivF;
            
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
            // Both triangles lie in the same flat side quad, so the second reuses the normal of
            // the first.
            m_ppT[nTriCount][3] = vtxNormal;
            nTriCount ++;
         }
      }
      
      Vertex3D vtx0 = new Vertex3D(0.0, 0.0, 0.0);
      Vertex3D vtx1 = new Vertex3D(0.0, 0.0, 1.0);
      for(int j = 0; j < m_nDivF; j ++) {
         int nJp1 = (j + 1) % m_nDivF;
         
         Vertex3D vtxNormal = new Vertex3D();
         
         m_ppT[nTriCount][0] = m_ppV[0][j];
         m_ppT[nTriCount][1] = m_ppV[0][nJp1];
         m_ppT[nTriCount][2] = vtx0;
         vtxNormal.normalVector(m_ppT[nTriCount]);
         vtxNormal.normalize();
         m_ppT[nTriCount][3] = vtxNormal;
         nTriCount ++;
         
         vtxNormal = new Vertex3D();
         // The top cap lists its rim vertices in the reverse order from the bottom cap, so the two
         // cap normals point opposite ways.
         m_ppT[nTriCount][0] = m_ppV[m_nDivL][nJp1];
         m_ppT[nTriCount][1] = m_ppV[m_nDivL][j];
         m_ppT[nTriCount][2] = vtx1;
         vtxNormal.normalVector(m_ppT[nTriCount]);
         vtxNormal.normalize();
         m_ppT[nTriCount][3] = vtxNormal;
         nTriCount ++;
      }
   }
   
   public void genTriangleList(Vertex3D vtxPosA, Vertex3D vtxPosB, 
      double dRadius)
   {
      // v(z) -> v(n)
      // c(n) = v(z) * v(n) 
      // v(t) = (v(z) -> v(n) cross prod) / (1 - c(n) * c(n))
      
      // no care for c(n) = 1 (v(z) = v(n))
      
      Vertex3D vtxO = new Vertex3D(0.0, 0.0, 1.0);
      // The mesh is stretched along z to the segment length, then rotated from the z axis onto the
      // segment's direction. For example, B - A = (3, 0, 4) gives dLen = 5, direction (0.6, 0,
      // 0.8), rotation axis (0, 1, 0), dCos = 0.8 and dSin = 0.6.
      Vertex3D vtxT = Vertex3D.subtract(vtxPosB, vtxPosA);
      double dLen = vtxT.getAbsolute();
      vtxT.normalize();
      
      Vertex3D vtxN = new Vertex3D();
      vtxN.x = vtxO.y * vtxT.z - vtxO.z * vtxT.y;
      vtxN.y = vtxO.z * vtxT.x - vtxO.x * vtxT.z;
      vtxN.z = vtxO.x * vtxT.y - vtxO.y * vtxT.x;
      vtxN.normalize();
      double dCos = vtxO.x * vtxT.x + vtxO.y * vtxT.y + vtxO.z * vtxT.z;
      double dSin = Math.sqrt(1.0 - dCos * dCos);
      double d1mCos = 1.0 - dCos;
      
      double[][] mat = { 
         {vtxN.x * vtxN.x * d1mCos + dCos, 
            vtxN.x * vtxN.y * d1mCos - vtxN.z * vtxN.z * dSin, 
            vtxN.z * vtxN.x * d1mCos + vtxN.y * dSin}, 
         {vtxN.x * vtxN.y * d1mCos + vtxN.z * vtxN.z * dSin, 
            vtxN.y * vtxN.y * d1mCos + dCos, 
            vtxN.y * vtxN.z * d1mCos - vtxN.x * dSin}, 
         {vtxN.z * vtxN.x * d1mCos - vtxN.y * dSin, 
            vtxN.y * vtxN.z * d1mCos + vtxN.x * dSin, 
            vtxN.z * vtxN.z * d1mCos + dCos} 
      };
      
      // Vertices are scaled, rotated and then shifted to vtxPosA. Normals, at index 3, are only
      // rotated.
      for(int i = 0; i < m_nTriangle; i ++) {
         int j;
         for(j = 0; j < 3; j ++) {
            m_ppB[i][j] = (Vertex3D)m_ppT[i][j].clone();
            m_ppB[i][j].x *= dRadius;
            m_ppB[i][j].y *= dRadius;
            m_ppB[i][j].z *= dLen;
            m_ppB[i][j] = m_ppB[i][j].transform(mat);
            m_ppB[i][j].add(vtxPosA);
         }
         
         m_ppB[i][j] = (Vertex3D)m_ppT[i][j].clone();
         m_ppB[i][j] = m_ppB[i][j].transform(mat);
      }
   }

   /**
    * Writes facet blocks only, with no solid or endsolid lines. Locale.ROOT keeps '.' as the
    * decimal separator whatever the default locale is.
    */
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
}
