/*
 * Splits the upper-left 3x3 of a column-major matrix into an orthogonal part and a symmetric
 * stretch, and reads the translation from the fourth column. decomp_affine builds A and B = A^T A,
 * and diagonalizes B in place with jacobi into eigenvector columns V and eigenvalues. The
 * stretches K are the square roots of those eigenvalues. It then forms W = A V K^-1, fills
 * degenerate columns of W with completeBasis, and takes Q = W V^T, moving a negative determinant
 * into the axis inversion flag. snuggle then reorders and flips V together with K, and both
 * rotations go through toQuat. Every helper indexes double[3][3] as [row][col], except w, whose
 * first index is the column; jacobi, completeBasis and snuggle change their arguments in place.
 */
package thirdparty;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;

/**
 * Decomposes an affine matrix as in polar matrix decomposition: M = T F R U K U^T, where T is a
 * translation, F = f I with f = +1 or -1, R a rotation, U a rotation and K a diagonal stretch.
 * This is the composition of {@link Transform#getMatrix(Mat4x4)}: position, axis inversion,
 * rotation, scale rotation and scale.
 * <p>
 * The polar part comes from the singular value decomposition of the 3x3 part, itself from the
 * Jacobi eigen decomposition of M^T M.
 */
public final class PolarDecomposition {
	/**
	 * Relative convergence tolerance for jacobi: a sweep stops once the squared off-diagonal sum
	 * is at most EPSILON squared times the squared diagonal sum.
	 */
	private static final double EPSILON = 1e-12;
	/**
	 * Caps the sweeps; if the cap is reached, jacobi returns whatever diagonal it has at that
	 * point.
	 */
	private static final int MAX_SWEEPS = 50;
	
	
	private PolarDecomposition() {}
	
	
	/**
	 * Decomposes the affine part of a matrix into a transform. Every component of the transform is
	 * written.
	 * 
	 * @param matrix
	 * 		a column-major matrix; its projective row is ignored
	 * @param result
	 * 		receives the position, axis inversion, rotation, scale rotation and scale
	 */
	public static void decomp_affine(Mat4x4 matrix, Transform result) {
		final float[] m = matrix.m;
		// a[row][col] of the 3x3 part
		double[][] a = new double[3][3];
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				// Column-major storage puts row r, column c at c * 4 + r; for example, row 1,
				// column 2 is m[9].
				a[r][c] = m[c * 4 + r];
			}
		}
		
		// B = A^T A = V L V^T
		double[][] b = new double[3][3];
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				double s = 0;
				for (int k = 0; k < 3; k++) {
					// Entry (r, c) is the dot product of columns r and c of A, so B is symmetric
					// and positive semidefinite, and its eigenvalues are non-negative up to
					// rounding.
					s += a[k][r] * a[k][c];
				}
				b[r][c] = s;
			}
		}
		double[][] v = identity();
		double[] lambda = jacobi(b, v);
		double[] k = new double[3];
		double kMax = 0;
		for (int i = 0; i < 3; i++) {
			// Rounding can leave an eigenvalue slightly negative; clamping it to 0 keeps k from
			// becoming NaN. For example, A = diag(2, 3, -4) gives B = diag(4, 9, 16) and k = (2,
			// 3, 4), and the minus sign ends up in Q.
			k[i] = Math.sqrt(Math.max(lambda[i], 0));
			kMax = Math.max(kMax, k[i]);
		}
		
		// A = W K V^T, with W = A V K^-1 completed to an orthonormal basis
		double[][] w = new double[3][3]; // columns
		boolean[] valid = new boolean[3];
		int numValid = 0;
		for (int i = 0; i < 3; i++) {
			// A stretch below a millionth of the largest, or a zero one, would make the division
			// below blow up, so its column is left for completeBasis; an all-zero matrix marks no
			// column valid.
			if (k[i] > 1e-6 * kMax && k[i] > 0) {
				for (int r = 0; r < 3; r++) {
					double s = 0;
					for (int c = 0; c < 3; c++) {
						s += a[r][c] * v[c][i];
					}
					// A v_i has length sqrt(lambda_i) = k_i, so dividing by k_i makes column i a
					// unit vector.
					w[i][r] = s / k[i];
				}
				valid[i] = true;
				numValid++;
			}
		}
		completeBasis(w, valid, numValid);
		
		// Q = W V^T, orthogonal
		double[][] q = new double[3][3];
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				double s = 0;
				for (int i = 0; i < 3; i++) {
					// Sums W[r][i] * V[c][i], which is (W V^T)[r][c].
					s += w[i][r] * v[c][i];
				}
				q[r][c] = s;
			}
		}
		// Negating every entry of a 3x3 matrix flips the sign of its determinant, so q becomes a
		// rotation and the flag carries the reflection. With diag(2, 3, -4): V is the identity, W
		// = Q = diag(1, 1, -1), det = -1, and q becomes diag(-1, -1, 1).
		boolean inverse = det(q) < 0;
		if (inverse) {
			for (int r = 0; r < 3; r++) {
				for (int c = 0; c < 3; c++) {
					q[r][c] = -q[r][c];
				}
			}
		}
		
		// S = V K V^T; choose the columns of V, their order and signs, closest to the identity
		snuggle(v, k);
		
		result.setPosition(new Vec3(m[12], m[13], m[14]));
		result.setInverseAxis(inverse);
		result.setRotation(toQuat(q));
		result.setScaleRotate(toQuat(v));
		result.setScale(new Vec3((float) k[0], (float) k[1], (float) k[2]));
	}
	
	
	private static double[][] identity() {
		return new double[][] { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } };
	}
	
	private static double det(double[][] m) {
		return m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1])
				- m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
				+ m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
	}
	
	/**
	 * Diagonalizes a symmetric matrix with Jacobi rotations: b = v diag(result) v^T. The matrix is
	 * overwritten and v, given as the identity, receives the eigenvectors as columns.
	 */
	private static double[] jacobi(double[][] b, double[][] v) {
		for (int sweep = 0; sweep < MAX_SWEEPS; sweep++) {
			double off = b[0][1] * b[0][1] + b[0][2] * b[0][2] + b[1][2] * b[1][2];
			double diag = b[0][0] * b[0][0] + b[1][1] * b[1][1] + b[2][2] * b[2][2];
			if (off <= EPSILON * EPSILON * diag || off == 0) {
				break;
			}
			// One cyclic sweep visits the pairs (0,1), (0,2) and (1,2).
			for (int p = 0; p < 2; p++) {
				for (int r = p + 1; r < 3; r++) {
					if (b[p][r] == 0) {
						continue;
					}
					// t is the root of t^2 + 2 theta t - 1 = 0 with |t| <= 1, so each rotation
					// turns by at most 45 degrees and zeroes b[p][r].
					double theta = (b[r][r] - b[p][p]) / (2 * b[p][r]);
					double t = Math.signum(theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1));
					if (theta == 0) {
						// When theta is 0, signum gives t = 0, which would not rotate at all; t =
						// 1 turns by 45 degrees instead. For example, b_pp = b_rr = 1 and b_pr =
						// 0.5 give c = s = 1/sqrt 2 and the diagonal 0.5 and 1.5.
						t = 1;
					}
					double c = 1 / Math.sqrt(t * t + 1);
					double s = t * c;
					// b = J^T b J with J the rotation in the (p, r) plane
					for (int i = 0; i < 3; i++) {
						double bip = b[i][p];
						double bir = b[i][r];
						b[i][p] = c * bip - s * bir;
						b[i][r] = s * bip + c * bir;
					}
					for (int i = 0; i < 3; i++) {
						double bpi = b[p][i];
						double bri = b[r][i];
						b[p][i] = c * bpi - s * bri;
						b[r][i] = s * bpi + c * bri;
					}
					// Accumulating v = v J keeps the original matrix equal to v b v^T after every
					// rotation.
					for (int i = 0; i < 3; i++) {
						double vip = v[i][p];
						double vir = v[i][r];
						v[i][p] = c * vip - s * vir;
						v[i][r] = s * vip + c * vir;
					}
				}
			}
		}
		// The eigenvalues follow the order of v's columns and are not sorted.
		return new double[] { b[0][0], b[1][1], b[2][2] };
	}
	
	/**
	 * Completes the columns of w not marked valid, so that w is orthonormal.
	 */
	private static void completeBasis(double[][] w, boolean[] valid, int numValid) {
		if (numValid == 3) {
			return;
		}
		if (numValid == 0) {
			double[][] id = identity();
			for (int i = 0; i < 3; i++) {
				// Whole arrays are replaced; since w is indexed by column, this makes the columns
				// the unit axes.
				w[i] = id[i];
			}
			return;
		}
		if (numValid == 1) {
			// Index of the single valid column.
			int a = valid[0] ? 0 : valid[1] ? 1 : 2;
			double[] u = w[a];
			// any unit vector perpendicular to u
			double[] axis = Math.abs(u[0]) < 0.9 ? new double[] { 1, 0, 0 } : new double[] { 0, 1, 0 };
			double[] p = normalize(cross(u, axis));
			// Filling the next cyclic index leaves exactly one invalid column for the loop below.
			int b = (a + 1) % 3;
			w[b] = p;
			valid[b] = true;
		}
		// exactly one column missing: the cross product of the others, in cyclic order
		for (int i = 0; i < 3; i++) {
			if (!valid[i]) {
				// Cyclic order gives w[i] = w[i+1] x w[i+2]; for example, w[2] = w[0] x w[1],
				// whose determinant with its two factors is |w[0] x w[1]|^2 > 0.
				w[i] = normalize(cross(w[(i + 1) % 3], w[(i + 2) % 3]));
				valid[i] = true;
			}
		}
	}
	
	private static double[] cross(double[] a, double[] b) {
		return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
	}
	
	private static double[] normalize(double[] a) {
		double l = Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
		// A zero vector is returned as the same array instead of being divided by zero.
		return l == 0 ? a : new double[] { a[0] / l, a[1] / l, a[2] / l };
	}
	
	/**
	 * Reorders and flips the eigenvectors (columns of v) with their stretches k, so that v is a
	 * rotation as close as possible to the identity: column i is the eigenvector most aligned with
	 * axis i, pointing along it. A stretch equal on all axes takes v = identity.
	 */
	private static void snuggle(double[][] v, double[] k) {
		double kMin = Math.min(k[0], Math.min(k[1], k[2]));
		double kMax = Math.max(k[0], Math.max(k[1], k[2]));
		// With all stretches equal, every basis is an eigenbasis, so the identity is chosen. The
		// 1e-30 floor makes k = (0, 0, 0) pass the test, since 0 <= 0.
		if (kMax - kMin <= 1e-6 * Math.max(kMax, 1e-30)) {
			double[][] id = identity();
			for (int r = 0; r < 3; r++) {
				v[r] = id[r];
			}
			return;
		}
		// try the 6 orders of the columns, keep the one with the largest absolute diagonal
		int[][] orders = { { 0, 1, 2 }, { 0, 2, 1 }, { 1, 0, 2 }, { 1, 2, 0 }, { 2, 0, 1 }, { 2, 1, 0 } };
		int[] best = orders[0];
		// Starting at -1 guarantees that the first order is always taken.
		double bestTrace = -1;
		for (int[] o : orders) {
			double trace = Math.abs(v[0][o[0]]) + Math.abs(v[1][o[1]]) + Math.abs(v[2][o[2]]);
			// A later order must beat the best by more than 1e-12, so on near-ties the order
			// listed first wins.
			if (trace > bestTrace + 1e-12) {
				bestTrace = trace;
				best = o;
			}
		}
		double[][] nv = new double[3][3];
		double[] nk = new double[3];
		for (int i = 0; i < 3; i++) {
			// Makes the diagonal entry non-negative so the column points along its axis; an entry
			// of exactly 0 keeps its sign.
			double sign = v[i][best[i]] < 0 ? -1 : 1;
			for (int r = 0; r < 3; r++) {
				nv[r][i] = sign * v[r][best[i]];
			}
			// Each stretch moves with its eigenvector, so V K V^T is unchanged.
			nk[i] = k[best[i]];
		}
		// a reflection is turned into a rotation by flipping the column least aligned with its axis
		if (det(nv) < 0) {
			int least = 0;
			for (int i = 1; i < 3; i++) {
				if (Math.abs(nv[i][i]) < Math.abs(nv[least][least])) {
					least = i;
				}
			}
			for (int r = 0; r < 3; r++) {
				nv[r][least] = -nv[r][least];
			}
		}
		for (int r = 0; r < 3; r++) {
			v[r] = nv[r];
		}
		// k is updated in place, so the caller reads the reordered stretches.
		System.arraycopy(nk, 0, k, 0, 3);
	}
	
	/**
	 * Returns the quaternion of a rotation matrix given as m[row][col].
	 */
	private static Quat toQuat(double[][] rotation) {
		Mat4x4 m = new Mat4x4();
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				// This is the reverse of the column-major indexing used when reading the matrix.
				m.m[c * 4 + r] = (float) rotation[r][c];
			}
		}
		m.m[15] = 1f;
		return new Quat().setRotationMatrix(m);
	}
}
