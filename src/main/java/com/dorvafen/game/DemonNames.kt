/*
 * Derives a fixed name and title from a demon id and translates known titles for display. of seeds
 * a Random with the id's hash, so one id always yields the same DemonName. The draws run in a
 * fixed order: the invented-or-listed choice, then the name parts, then the title. Reordering them
 * or editing any list changes the names of existing ids. localize matches Spanish titles by
 * position against a string resource, which must follow the order of TITLES.
 */
package com.dorvafen.game

import android.content.Context
import kotlin.random.Random

/** Bestiario de inspiración goética. */
object DemonNames {

    /**
     * nextInt(4) is zero for one draw in four, so about a quarter of names are invented.
     */
    private const val INVENTED_ONE_IN = 4

    val GOETIA = listOf(
        "Bael", "Agares", "Vassago", "Samigina", "Marbas", "Valefor", "Amon", "Barbatos",
        "Paimon", "Buer", "Gusion", "Sitri", "Beleth", "Leraje", "Eligos", "Zepar",
        "Botis", "Bathin", "Sallos", "Purson", "Marax", "Ipos", "Aim", "Naberius",
        "Glasya-Labolas", "Bune", "Ronove", "Berith", "Astaroth", "Forneus", "Foras",
        "Asmoday", "Gaap", "Furfur", "Marchosias", "Stolas", "Phenex", "Halphas",
        "Malphas", "Raum", "Focalor", "Vepar", "Sabnock", "Shax", "Vine", "Bifrons",
        "Vual", "Haagenti", "Crocell", "Furcas", "Balam", "Alloces", "Camio", "Murmur",
        "Orobas", "Gremory", "Ose", "Amy", "Orias", "Vapula", "Zagan", "Volac",
        "Andras", "Haures", "Andrealphus", "Cimeies", "Amdusias", "Belial",
        "Decarabia", "Seere", "Dantalion", "Andromalius",
    )

    val TITLES = listOf(
        "de las Cenizas", "del Pozo Seco", "de la Última Vela", "de los Siete Silencios",
        "del Hambre Lenta", "de las Bocas Cerradas", "del Invierno sin Fin",
        "de la Sal Negra", "del Espejo Roto", "de las Uñas Largas", "de la Hora Muerta",
        "del Tercer Llanto", "de la Lengua Partida", "del Humo Quieto",
        "de las Mil Puertas", "de la Fiebre", "del Óxido", "de los Huesos Blancos",
        "de la Niebla Baja", "del Sueño Ajeno", "de las Velas Apagadas",
        "del Último Aliento", "del Nombre Olvidado", "de la Herida Abierta",
        "de los Ojos Vacíos", "de la Sangre Vieja", "del Fondo del Río",
        "de las Campanas Mudas", "del Trigo Podrido", "de las Moscas",
        "de la Luna Baja", "del Cuarto Cerrado", "de los Ahogados",
        "de la Cal Viva", "del Hierro Frío", "de las Sombras Largas",
    )

    private val STARTS =
        listOf("Vho", "Xa", "Mor", "Zar", "Ast", "Gor", "Nah", "Ur", "Ith", "Sab", "Kha", "Thar", "Ors", "Vel", "Bal", "Esh")
    /**
     * Two of the eight entries are empty, so a quarter of invented names have no middle part; for
     * example, Zar, an empty middle and oth give Zaroth.
     */
    private val MIDDLES = listOf("", "", "ra", "go", "ne", "bi", "tho", "ze")
    private val ENDS =
        listOf("ax", "iel", "oth", "us", "em", "ion", "ach", "ur", "aal", "eth", "ith", "ok", "as")

    fun of(id: String): DemonName {
        val random = Random(id.hashCode())
        val name = if (random.nextInt(INVENTED_ONE_IN) == 0) invented(random) else GOETIA.random(random)
        return DemonName(name = name, title = TITLES.random(random))
    }

    /**
     * Traduce el título de los demonios que conocemos al idioma del dueño; si el
     * título no es uno de los conocidos, el nombre se devuelve tal cual.
     */
    fun localize(context: Context, full: String): String {
        val localized = context.resources.getStringArray(R.array.demon_titles)
        // The first title that ends the text after a space wins, and dropLast keeps that space:
        // Bael de la Fiebre becomes Bael followed by localized[15].
        TITLES.forEachIndexed { i, spanish ->
            if (full.endsWith(" $spanish")) return full.dropLast(spanish.length) + localized[i]
        }
        // Titles outside the list, such as those read by Demon.fromJson, stay in Spanish.
        return full
    }

    private fun invented(random: Random): String = STARTS.random(random) + MIDDLES.random(random) + ENDS.random(random)
}
