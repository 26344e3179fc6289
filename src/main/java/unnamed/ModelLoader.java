/*
 * Loads per-camera pose data from a resource and does 16.16 fixed-point 4x4 matrix math that
 * projects points onto the screen. buildView and buildProjection fill matrices the caller owns,
 * and multiply combines two of them into the flat row-major array m that projectPoint applies to
 * each point. multiply also builds a plane from the left matrix and a point, and stores it in
 * shared static objects. setViewport and multiply must both run before projecting, because all
 * their results live in static state shared by every caller.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;

import java.io.DataInputStream;
import java.io.InputStream;

public final class ModelLoader {
  private static int[][] product = new int[4][4];
  private static int[][] current = new int[4][4];
  /**
   * Combined matrix in row-major order (m[row*4+col]) read by projectPoint; it holds nothing
   * useful until multiply has run.
   */
  private static int[] m = new int[16];
  /**
   * Per camera, four rows of three ints; rows 0 to 2 keep their stored values and row 3 is scaled
   * when loaded.
   */
  public static int[][][] cameraData;
  public static int[] cameraFov;
  /**
   * Screen offsets added to projected x and y; setViewport resets both to 0.
   */
  private static int dX = 0;
  private static int dY = 0;

  /**
   * Reads an int count, then for each camera twelve ints (four rows of three) followed by one fov
   * int. Any exception stops reading without a report: the arrays keep what was read, zeros
   * elsewhere, and the count is still returned, so a truncated file gives a full-sized but partly
   * empty table. If the count itself fails to read, it returns 0 and leaves the previous arrays in
   * place.
   */
  public static int loadCameras(String path, int expectedDataSize, int positionScale) {
    InputStream inputStream = Application.instance.getClass().getResourceAsStream(path);
    DataInputStream dis = new DataInputStream(inputStream);
    int count = 0;
    try {
      count = dis.readInt();
      cameraData = new int[count][4][3];
      cameraFov = new int[count];
      for (int f = 0; f < count; ++f) {
        for (int r = 0; r < 4; ++r) {
          for (int c = 0; c < 3; ++c) {
            cameraData[f][r][c] = dis.readInt();
            if (r == 3) {
              // the last row, the position, is scaled by positionScale (16.16)
              cameraData[f][r][c] = FixedPoint.mul(cameraData[f][r][c], positionScale);
            }
          }
        }
        cameraFov[f] = dis.readInt();
      }
    }
    catch (Exception e) {}
    try { dis.close(); } catch (Exception e) {}
    return count;
  }

  /**
   * Only width and height are used, and their halves drive projectPoint's mapping: a 176x208
   * viewport gives halfW 88 and halfH 104.
   */
  public static void setViewport(int x, int y, int width, int height) {
    scrW = width;
    scrH = height;
    halfW = scrW >> 1;
    halfH = scrH >> 1;
    dX = 0;
    dY = 0;
  }

  /**
   * Computes lhs times rhs in 16.16, each entry a sum of four mul terms, then flattens the result
   * into m for projectPoint. It also takes column 2 of lhs (rows 0 to 2) as a normal and v as a
   * point, and stores their dot product as the distance in both plane and halfSpace. Both objects
   * hold the same normalVec array, so the next call changes the normal they see.
   */
  public static void multiply(int[][] lhs, int[][] rhs, int[] v) {
    for (int row = 0; row < 4; ++row) {
      ModelLoader.product[row][0] = FixedPoint.mul(lhs[row][0], rhs[0][0]) + FixedPoint.mul(lhs[row][1], rhs[1][0]) + FixedPoint.mul(lhs[row][2], rhs[2][0]) + FixedPoint.mul(lhs[row][3], rhs[3][0]);
      ModelLoader.product[row][1] = FixedPoint.mul(lhs[row][0], rhs[0][1]) + FixedPoint.mul(lhs[row][1], rhs[1][1]) + FixedPoint.mul(lhs[row][2], rhs[2][1]) + FixedPoint.mul(lhs[row][3], rhs[3][1]);
      ModelLoader.product[row][2] = FixedPoint.mul(lhs[row][0], rhs[0][2]) + FixedPoint.mul(lhs[row][1], rhs[1][2]) + FixedPoint.mul(lhs[row][2], rhs[2][2]) + FixedPoint.mul(lhs[row][3], rhs[3][2]);
      ModelLoader.product[row][3] = FixedPoint.mul(lhs[row][0], rhs[0][3]) + FixedPoint.mul(lhs[row][1], rhs[1][3]) + FixedPoint.mul(lhs[row][2], rhs[2][3]) + FixedPoint.mul(lhs[row][3], rhs[3][3]);
    }

    ModelLoader.normalVec[0] = lhs[0][2];
    ModelLoader.normalVec[1] = lhs[1][2];
    ModelLoader.normalVec[2] = lhs[2][2];
    ModelLoader.planePoint[0] = v[0];
    ModelLoader.planePoint[1] = v[1];
    ModelLoader.planePoint[2] = v[2];

    ModelLoader.plane.normal = ModelLoader.normalVec;
    ModelLoader.plane.distance = Tween.dot(ModelLoader.planePoint, ModelLoader.normalVec);

    for (int row = 0; row < 4; ++row) {
      for (int col = 0; col < 4; ++col) {
        ModelLoader.current[row][col] = ModelLoader.product[row][col];
      }
    }

    ModelLoader.halfSpace.normal = ModelLoader.plane.normal;
    ModelLoader.halfSpace.distance = ModelLoader.plane.distance;

    // flatten row by row
    ModelLoader.m[0] = ModelLoader.current[0][0];
    ModelLoader.m[1] = ModelLoader.current[0][1];
    ModelLoader.m[2] = ModelLoader.current[0][2];
    ModelLoader.m[3] = ModelLoader.current[0][3];
    ModelLoader.m[4] = ModelLoader.current[1][0];
    ModelLoader.m[5] = ModelLoader.current[1][1];
    ModelLoader.m[6] = ModelLoader.current[1][2];
    ModelLoader.m[7] = ModelLoader.current[1][3];
    ModelLoader.m[8] = ModelLoader.current[2][0];
    ModelLoader.m[9] = ModelLoader.current[2][1];
    ModelLoader.m[10] = ModelLoader.current[2][2];
    ModelLoader.m[11] = ModelLoader.current[2][3];
    ModelLoader.m[12] = ModelLoader.current[3][0];
    ModelLoader.m[13] = ModelLoader.current[3][1];
    ModelLoader.m[14] = ModelLoader.current[3][2];
    ModelLoader.m[15] = ModelLoader.current[3][3];
  }

  private static int scrW = 128;
  private static int scrH = 128;
  private static int halfW = 64;
  private static int halfH = 64;
  private static IndexData halfSpace = new IndexData();
  private static IndexData plane = new IndexData();
  private static int[] planePoint = new int[3];
  private static int[] normalVec = new int[3];

  /**
   * Treats p as the row vector (x, y, z, 1) times m, with m[12..15] adding the translation row, so
   * q must have at least four entries. It divides by w, maps the result into 16.16 screen space,
   * and returns whether the divided depth is non-negative.
   */
  public static boolean projectPoint(int[] q, int[] p) {
    q[0] = FixedPoint.mul(p[0], ModelLoader.m[0]) + FixedPoint.mul(p[1], ModelLoader.m[4]) + FixedPoint.mul(p[2], ModelLoader.m[8]) + ModelLoader.m[12];
    q[1] = FixedPoint.mul(p[0], ModelLoader.m[1]) + FixedPoint.mul(p[1], ModelLoader.m[5]) + FixedPoint.mul(p[2], ModelLoader.m[9]) + ModelLoader.m[13];
    q[2] = FixedPoint.mul(p[0], ModelLoader.m[2]) + FixedPoint.mul(p[1], ModelLoader.m[6]) + FixedPoint.mul(p[2], ModelLoader.m[10]) + ModelLoader.m[14];
    q[3] = FixedPoint.mul(p[0], ModelLoader.m[3]) + FixedPoint.mul(p[1], ModelLoader.m[7]) + FixedPoint.mul(p[2], ModelLoader.m[11]) + ModelLoader.m[15];
    // perspective divide, then map into screen space
    int iw = FixedPoint.div(65536, q[3]);
    // x/w is negated and shifted by 1.0, so -1..1 maps to 2..0, then scaled by halfW: with halfW
    // 64, x/w of 0 gives 64<<16 and -1 gives 128<<16.
    q[0] = FixedPoint.mul(q[0], -iw) + 65536;
    q[0] *= ModelLoader.halfW;
    q[0] += ModelLoader.dX;
    q[1] = FixedPoint.mul(q[1], -iw) + 65536;
    q[1] *= ModelLoader.halfH;
    q[1] += ModelLoader.dY;
    // Depth divided by w and the 1/w factor stay in q[2] and q[3] for the caller.
    q[2] = FixedPoint.mul(q[2], iw);
    q[3] = iw;
    return q[2] >= 0;
  }

  /**
   * Writes the axes as columns 0 to 2, so a row vector times M gives its dot product with each
   * axis, and row 3 holds minus each axis dotted with eye. Example: eye (0,0,10) with fwd (0,0,1)
   * gives M[3][2] = -10, so the eye itself lands at depth 0.
   */
  public static void buildView(int[][] M, int[] eye, int[] right, int[] up, int[] fwd) {
    M[0][0] = right[0];
    M[1][0] = right[1];
    M[2][0] = right[2];
    M[0][1] = up[0];
    M[1][1] = up[1];
    M[2][1] = up[2];
    M[0][2] = fwd[0];
    M[1][2] = fwd[1];
    M[2][2] = fwd[2];
    M[3][0] = -Tween.dot(right, eye);
    M[3][1] = -Tween.dot(up, eye);
    M[3][2] = -Tween.dot(fwd, eye);

    M[0][3] = 0;
    M[1][3] = 0;
    M[2][3] = 0;
    M[3][3] = 65536;
  }

  /**
   * Fills P for the row-vector convention. d is 1.0 divided by sin(half)/sin(half + 4194304),
   * where half is fov/2; y is scaled by aspect times d; and P[2][3] = 1.0 copies view depth into
   * w. Depth maps to zScale*(z - near): with near 1 and far 3, zScale is -1.5, giving 0 at z = 1
   * and -3 at z = 3, which becomes -1 after dividing by w = 3.
   */
  public static void buildProjection(int[][] P, int near, int far, int fov, int aspect) {
    int half = FixedPoint.mul(fov, 32768);
    int d = FixedPoint.div(65536, FixedPoint.div(FixedPoint.sin(half), FixedPoint.sin(half + 4194304)));
    int yScale = FixedPoint.mul(aspect, d);
    int zScale = FixedPoint.div(far, near - far);

    P[0][0] = d;
    P[0][1] = 0;
    P[0][2] = 0;
    P[0][3] = 0;
    P[1][0] = 0;
    P[1][1] = yScale;
    P[1][2] = 0;
    P[1][3] = 0;
    P[2][0] = 0;
    P[2][1] = 0;
    P[2][2] = zScale;
    P[2][3] = 65536;
    P[3][0] = 0;
    P[3][1] = 0;
    P[3][2] = -FixedPoint.mul(zScale, near);
    P[3][3] = 0;
  }
}
