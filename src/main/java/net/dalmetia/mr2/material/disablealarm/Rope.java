/*
 * A chain of 15 particles joined by 14 equal-length distance constraints, set up for the Verlet
 * system it extends; the total length given to the constructor is split evenly between
 * neighbouring pairs.
 */
package net.dalmetia.mr2.material.disablealarm;

public class Rope extends VerletIntegrationSystem {

  float ropeLength;


  public Rope(float ropeLength) {
    this.ropeLength = ropeLength;
    initilaze();
  }

  /**
   * offset is a fraction of the particle count, truncated: 0.5 gives index 7 of 15 (7.5 cut down);
   * offset must be in [0, 1).
   */
  public float getXOnpercentOffset(float offset) {
    return m_x[(int) (m_x.length * offset)];
  }

  public float getYOnpercentOffset(float offset) {
    return m_y[(int) (m_y.length * offset)];
  }

  @Override
  protected void initilaze() {
    NUM_PARTICLES = 15;
    NUM_CONSTRAINTS = NUM_PARTICLES - 1;
    NUM_ITERATIONS = 10;

    // Example: ropeLength 280 gives a rest length of 20 between neighbours.
    restlength = ropeLength / NUM_CONSTRAINTS;

    m_x = new float[NUM_PARTICLES];
    m_y = new float[NUM_PARTICLES];
    m_oldx = new float[NUM_PARTICLES];
    m_oldy = new float[NUM_PARTICLES];
    m_ax = new float[NUM_PARTICLES];
    m_ay = new float[NUM_PARTICLES];

    for (int i = 0; i < NUM_PARTICLES; i++) {
      // Position and old position start equal, so the particles start with no motion.
      m_x[i] = 540;
      // spread particles vertically so they don't overlap
      m_y[i] = i * 3 + 0;
      m_oldx[i] = 540;
      m_oldy[i] = i * 3 + 0;
      m_ax[i] = 0;
      m_ay[i] = 0;
    }

    m_constrainA = new int[NUM_CONSTRAINTS];
    m_constrainB = new int[NUM_CONSTRAINTS];
    m_constrainD = new float[NUM_CONSTRAINTS];

    int c = 0;
    for (int i = 0; i < NUM_PARTICLES - 1; i++) {
      m_constrainA[c] = i;
      m_constrainB[c] = i + 1;
      m_constrainD[c] = restlength;
      c++;
    }
  }

  /**
   * Empty here, so a plain Rope pins no particle; RubberLine's subclass pins its ends.
   */
  @Override
  public void setFixed() {
  }
}
