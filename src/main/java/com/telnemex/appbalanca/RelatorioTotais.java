/*
 * Accumulates report totals merged by id: an item or lot whose id is already listed has its
 * weights summed into the stored entry, and otherwise the entry itself is appended.
 */
package com.telnemex.appbalanca;

import java.util.ArrayList;
import java.util.List;

class RelatorioTotais {

    private List<ItensRel> items;
    private List<LotesRel> lotes;

    public RelatorioTotais(){
        items = new ArrayList<>();
        lotes = new ArrayList<>();
    }

    /**
     * Returns the live list, so callers see later merges.
     */
    public List<ItensRel> getItems(){
        return items;
    }
    public List<LotesRel> getLotes(){
        return lotes;
    }

    public void adicionarItem(ItensRel i){
        boolean possui = false;

        // The first object stored for an id is changed in place, and the argument is dropped. For
        // example, adding id 5 with peso_car 10 and then id 5 with peso_car 4 leaves one entry
        // with 14.
        for (ItensRel ir : items){
            if (ir.getId()==i.getId()){
                ir.setPeso_car(ir.getPeso_car()+i.getPeso_car());
                ir.setPeso_rec(ir.getPeso_rec()+i.getPeso_rec());
                possui = true;
                break;
            }
        }
        if (!possui){ items.add(i); }
    }

    public void adicionarLote(LotesRel l){
        boolean possui = false;

        for (LotesRel lo : lotes){
            if (lo.getId()==l.getId()){
                lo.setPeso_car(lo.getPeso_car()+l.getPeso_car());
                lo.setPeso_des(lo.getPeso_des()+l.getPeso_des());
                possui = true;
                break;
            }
        }
        if (!possui){ lotes.add(l); }
    }
}
