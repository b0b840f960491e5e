package net.dalmetia.mr2.material.disablealarm;

/**
 * Position-Verlet particle system. Particle i sits at (m_x[i], m_y[i]) and was at
 * (m_oldx[i], m_oldy[i]) one step before; constraint c keeps particles m_constrainA[c] and
 * m_constrainB[c] m_constrainD[c] apart. Subclasses fill the arrays in initilaze() and pin
 * particles in setFixed(). One timeStep() is one frame with a
 * step length of 1, so accelerations are in pixels per frame squared.
 */
public abstract class VerletIntegrationSystem {

  int NUM_PARTICLES;
  int NUM_CONSTRAINTS;
  int NUM_ITERATIONS;

  float restlength;

  float[] m_x;
  float[] m_y;
  float[] m_oldx;
  float[] m_oldy;
  float[] m_ax;
  float[] m_ay;

  int[] m_constrainA;
  int[] m_constrainB;
  float[] m_constrainD;

  private float gravityX = 0;
  private float gravityY = 1;

  /**
   * Builds the particle and constraint arrays. Not called from here: subclasses call it once
   * their own fields are set.
   */
  protected abstract void initilaze();

  /**
   * Puts pinned particles back in place; runs after every relaxation pass.
   */
  public abstract void setFixed();

  public void setGravity(float x, float y) {
    gravityX = x;
    gravityY = y;
  }

  public void timeStep() {
    accumulateForces();
    verlet();
    satisfyConstraints();
  }

  private void accumulateForces() {
    for (int i = 0; i < NUM_PARTICLES; i++) {
      m_ax[i] = gravityX;
      m_ay[i] = gravityY;
    }
  }

  private void verlet() {
    for (int i = 0; i < NUM_PARTICLES; i++) {
      float x = m_x[i];
      float y = m_y[i];
      m_x[i] += x - m_oldx[i] + m_ax[i];
      m_y[i] += y - m_oldy[i] + m_ay[i];
      m_oldx[i] = x;
      m_oldy[i] = y;
    }
  }

  /**
   * Moves both ends of every constraint half the error towards its rest length, then re-pins.
   */
  private void satisfyConstraints() {
    for (int j = 0; j < NUM_ITERATIONS; j++) {
      for (int c = 0; c < NUM_CONSTRAINTS; c++) {
        int a = m_constrainA[c];
        int b = m_constrainB[c];
        float dx = m_x[b] - m_x[a];
        float dy = m_y[b] - m_y[a];
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        if (length == 0) continue;
        float diff = (length - m_constrainD[c]) / length * 0.5f;
        m_x[a] += dx * diff;
        m_y[a] += dy * diff;
        m_x[b] -= dx * diff;
        m_y[b] -= dy * diff;
      }
      setFixed();
    }
  }
}
