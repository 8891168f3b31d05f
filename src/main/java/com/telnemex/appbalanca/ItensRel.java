/*
 * Holds one report item: an id, the integer weights peso_car and peso_rec, and a name, read and
 * written through plain getters and setters.
 */
package com.telnemex.appbalanca;

class ItensRel {

    private long id;
    private int peso_car;
    private int peso_rec;
    private String nome;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public int getPeso_car() { return peso_car; }
    public void setPeso_car(int peso_car) { this.peso_car = peso_car; }
    public int getPeso_rec() { return peso_rec; }
    public void setPeso_rec(int peso_rec) { this.peso_rec = peso_rec; }
    public String getNome() { return nome; }
    public void setNome(String nome) { this.nome = nome; }

    /**
     * This is the only constructor, so every instance starts with all four values set.
     */
    public ItensRel(long id, int peso_car, int peso_rec, String nome) {
        this.id = id;
        this.peso_car = peso_car;
        this.peso_rec = peso_rec;
        this.nome = nome;
    }

}
