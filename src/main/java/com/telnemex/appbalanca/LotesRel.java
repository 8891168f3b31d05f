/*
 * Holds one lot report line: an id, the integer weights peso_car and peso_des, and a name, with
 * plain getters and setters.
 */
package com.telnemex.appbalanca;

class LotesRel {

    private long id;
    private int peso_car;
    private int peso_des;
    private String nome;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public int getPeso_car() { return peso_car; }
    public void setPeso_car(int peso_car) { this.peso_car = peso_car; }
    public int getPeso_des() { return peso_des; }
    public void setPeso_des(int peso_des) { this.peso_des = peso_des; }
    public String getNome() { return nome; }
    public void setNome(String nome) { this.nome = nome; }

    /**
     * This is the only constructor, so every instance gets all four values at creation.
     */
    public LotesRel(long id, int peso_car, int peso_des, String nome) {
        this.id = id;
        this.peso_car = peso_car;
        this.peso_des = peso_des;
        this.nome = nome;
    }

}
