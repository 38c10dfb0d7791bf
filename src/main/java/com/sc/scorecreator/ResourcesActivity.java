/*
 * Shows bundled song collections grouped under localized category titles and lets the user import
 * one whole collection into the song library. Three things describe each collection: an entry in
 * folderNames, a title added to categories in onResume, and a song array stored under that title
 * in songsByCategory. Category titles and folder names are matched by position. onResume builds
 * the list and adapter once per activity instance and makes this activity the adapter's callback.
 * onViewAction then treats its position as a category index and either warns that the folder
 * exists or shows the overlay and starts SongDownloadTask on a new thread.
 */
package com.sc.scorecreator;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import app.ui3.AdSignalUtils;
import app.ui3.InterstitialAdManager;
import app.billing.SongDownloadTask;
import app.compose.view.ComposeViewHelper;
import app.licensing.Licensing;
import app.loops.SongLibrary;
import app.score.GroupedListAdapter;
import app.score.ViewEventListener;
import app.ui4.LocalizedBaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Implements ViewEventListener so the GroupedListAdapter created in onResume can report actions
 * back to onViewAction.
 */
public class ResourcesActivity extends LocalizedBaseActivity implements ViewEventListener {

	/**
	 * Base names of the .sbk files, one per category. Entry i must stay at the same index as the
	 * i-th title added to categories in onResume, because onViewAction reads both with one
	 * position. For example, position 6 gives the hymns title and the file name hymns.sbk. Adding
	 * a collection means adding an entry here, a song array, and a block in onResume, all in
	 * matching order.
	 */
	public static final String[] folderNames = new String[] { "english_folk_songs", "french_folk_songs",
			"german_folk_songs", "italian_folk_songs", "spanish_folk_songs", "japanese_folk_songs", "hymns",
			"christmas_songs", "children_songs_for_piano", "folk_songs_for_piano", "christmas_songs_for_piano",
			"spanish_songs_for_piano" };

	/**
	 * Titles listed under the category at position 0. onResume wraps this array with
	 * Arrays.asList, a fixed-size view backed by the array, so the adapter gets these strings in
	 * this order.
	 */
	public static final String[] englishFolkSongs = new String[] {

			"Alphabet Song",
			"ARE YOU SLEEPING",
			"Auld Lang Syne",
			"Aura Lea",
			"Baa! Baa! Black Sheep",
			"BINGO",
			"Blow The Man Down",
			"Bruton town",
			"Cock a Doodle Doo",
			"Dickory Dock",
			"Ding Dong Bell",
			"Down In The Valley",
			"Drunken Sailor",
			"Early One Morning",
			"Farmer In The Dell",
			"Five Little Ducks",
			"Girls and Boys",
			"Green Grass Grows All Around",
			"Happy Birthday To You",
			"Head, Shoulders, Knees And Toes",
			"Here We Go Round The Mulberry Bush",
			"Hey Diddle Diddle",
			"Hokey Pokey",
			"Home On The Range",
			"Hush Little Baby, Don't You Cry",
			"Hush-a-by Baby",
			"I cannot sing the old songs",
			"I Had A Little Nut Tree",
			"I Saw Three Ships",
			"I'm a Little Teapot",
			"If You're Happy And You Know It",
			"In the Good Old Summertime",
			"Jack and Jill",
			"Jeanie With The Light Brown Hair",
			"Lavender\u2019s Blue",
			"Lightly Row",
			"Little Brown Jug",
			"London Bridge Is Falling Down",
			"Long Long Ago",
			"Mary Had A Little Lamb",
			"My Bonnie Lies Over The Ocean",
			"My Grandfather\u2019s Clock",
			"Oats and Beans",
			"Oh Chanukah",
			"Oh My Darling, Clementine",
			"Oh! Susanna",
			"Old MacDonald Had A Farm",
			"Polly Wolly Doodle",
			"Rock-a-bye,  Baby",
			"Row, row, row your boat",
			"Sally in Our Alley",
			"Scarborough Fair",
			"Sing Your Way Home",
			"Skip To My Lou",
			"Sleep, Baby, Sleep",
			"Ten Little Indians",
			"The briery bush",
			"The last rose of summer",
			"The More We Get Together",
			"The Muffin Man",
			"The Roast Beef of Old England",
			"The Strawberry Girl",
			"This Old Man",
			"Three Blind Mice",
			"Turkey in The Straw",
			"Wellerman",
			"When Johnny Comes Marching Home",
			"Yankee Doodle",
			"A Song of Ships",
			"All Through The Night",
			"April Vacation Day",
			"Autumn Song",
			"Bobbie Shaftoe",
			"Hark! The Summons",
			"Home, Sweet Home",
			"Humpty Dumpty",
			"In Heavenly Love Abiding",
			"In Memoriam",
			"Itsy Bitsy Spider",
			"Loch Lomond",
			"Lullaby",
			"Memorial Day",
			"Moon Song",
			"Morning Song",
			"My Garden of Flowers",
			"My Old Kentucky Home",
			"November",
			"Old King Cole",
			"On Easter Day",
			"Open, Shut Them",
			"Our Country",
			"Rain Rain Go Away",
			"Skidamarink",
			"Song of The Sea-gull",
			"Sunset in the City",
			"The Country Farmer's Son",
			"The Harp That Once Thro'Tata's Halls",
			"The Lighthouse",
			"The Little Ship",
			"The Lorelei",
			"The Meeting of The Waters",
			"The Old Folks at Home",
			"The Robin",
			"The Sleigh-Ride",
			"The Three Ravens",
			"Three little kittens",
			"Valentines",
	};

	/**
	 * Titles for position 1, whose file is french_folk_songs.sbk. Accented letters here and in the
	 * arrays below are written as a base letter followed by a combining mark, which String.equals
	 * treats as different from a precomposed spelling of the same title.
	 */
	public static final String[] frenchFolkSongs = new String[] {

			"Ah! Mon Beau Chateau",
			"Ainsi font les marionnettes",
			"Air populaire",
			"Alouette",
			"Au clair de la lune",
			"Boute-en-train",
			"Chanson Bretonne",
			"Conte de grand-me\u0300re",
			"Cyrano de Bergerac",
			"Danse Villageoise",
			"Dodo, l\u2019enfant do",
			"Etoile du Soir",
			"Hiver, adieu",
			"Il e\u0301tait une berge\u0300re",
			"Je Commence",
			"La Bonne Aventure",
			"Le coq est mort",
			"Le coucou",
			"Le Roi Dagobert",
			"Les petits soldats de bois",
			"Les Premiers Pas",
			"Me\u0301lody irlandaise",
			"Menuet Rose",
			"Meunier, tu dors",
			"On The Bridge of Avignon",
			"Petite abeille bourdonne",
			"Petite Valse",
			"Rame\u0300ne tes moutons",
			"The Bells",
			"Tyrolienne",
			"Dame Tartine",
			"En passant par la Lorraine",
			"Girofle\u0301, girofla",
			"Le Furet du Bois Joli",
			"Le Roi D'Yvetot",
			"New Year's Day",
			"Semons la Salade",
			"Thanksgiving Day",
			"The Farmer",
			"The Holiday",
			"The Trolley Ride",
			"Tremp'ton pain, Marie",
			"Washington's Birthday",
	};

	/**
	 * Titles for position 2, whose file is german_folk_songs.sbk.
	 */
	public static final String[] germanFolkSongs = new String[] {

			"A Sailing Song",
			"A, a, a, der Winter der ist da",
			"Adeste Fideles",
			"All mein Gedanken",
			"Alle Vo\u0308gel sind schon da",
			"Auf der Mauer, auf der Lauer",
			"Auf Einem Baum Ein Kuckuck Sass",
			"Babalu-tanz",
			"Backe Backe Kuchen",
			"Boogie-Woogie",
			"Bru\u0308derchen komm tanz mit mir",
			"Das bucklige Ma\u0308nnlein",
			"Dat du min Leevsten bu\u0308st",
			"Der Mond ist aufgegangen",
			"Die Gedanken sind frei",
			"Ein Ma\u0308nnlein steht im Walde",
			"Es freit ein wilder Wassermann",
			"Es fu\u0308hrt u\u0308ber den Main",
			"Es klappert die Mu\u0308hle",
			"Es regnet auf der Bru\u0308cke",
			"Es tanzt ein Bi-Ba-Butzemann",
			"Es tanzt eine Maus",
			"Es war ein Ko\u0308nig in Thule",
			"Es waren zwei Ko\u0308nigskinder",
			"Evacuation Day",
			"Gru\u0308n, Gru\u0308n, Gru\u0308n",
			"Im Fru\u0308htau zu Berge",
			"Jack in The Pulpit",
			"Kein scho\u0308ner Land in dieser Zeit",
			"Ladybird",
			"Muss i Denn",
			"Oh Tannenbaum",
			"Sah ein Knab ein Ro\u0308slein stehn",
			"Shining Wires",
			"Slumber Song",
			"Suse Lewe Suse",
			"Swing Song",
			"The Apple-Tree House",
			"The Merry Sportsman",
			"The Tyroleans are Merry",
			"The Wild Rose",
	};

	/**
	 * Titles for position 3, whose file is italian_folk_songs.sbk.
	 */
	public static final String[] italianFolkSongs = new String[] {

			"Addio a Napole",
			"Alziamo il bicchier",
			"Bella ciao",
			"Bionda, Bella bionda",
			"C\u2019e\u0300 una Cocca Nera",
			"Fa la nana bambin",
			"Fa La Ninna",
			"Gli scariolanti",
			"Gobbo so pare",
			"Io mi sono un poveretto",
			"Io te voglio bene assaje",
			"La biondina in gondoleta",
			"La cianciosa",
			"La me\u0300 no\u0300na l'e\u0300 vecchiere\u0300lla",
			"La Savoyarde",
			"La vera Sorrentina",
			"Lo granatiello",
			"Ma come bali bene bela bimba",
			"Mamma mia, dammi cento lire",
			"Mamma mia, mi son stufa",
			"Maremma amara",
			"Nana naneta",
			"Nanni nana canta per te",
			"Napole mio",
			"Ne\u0301ne\u0301 popo\u0300n",
			"Ne\u0301ne\u0301 popo\u0300n conquetta",
			"Ne\u0301non",
			"Ninna nanna a sette e venti",
			"O mio babbino caro",
			"O Sole Mio",
			"Oh che bel Castello",
			"Piovi, piovesina",
			"Piruli\u0300 piruli\u0300 piangeva",
			"Piva Piva",
			"Quando dormive",
			"Quel mazzolin di fiori",
			"Raziella",
			"Re gilardin",
			"S\u2019io fosse",
			"Santa Lucia",
			"Sciur padrun",
			"Sdrindulaile",
			"Se te se mes su\u0308 l'asen",
			"Sul ponte di Bassano",
			"Testa, spalle, ginocchia e piedi",
			"Torna a Sorrento",
			"Trenta quaranta",
			"Turli Turli piangeva",
			"Un elefante si dondolava",
			"Vieni sul mar",
			"Zoli coeur",
	};

	/**
	 * Titles for position 4, whose file is spanish_folk_songs.sbk.
	 */
	public static final String[] spanishFolkSongs = new String[] {

			"A Atocha va una nin\u0303a",
			"A la Nanita Nana",
			"A mi burro le duele la cabeza",
			"A mi\u0301 me gusta lo blanco",
			"A Pedro, como era calvo",
			"Aciclo\u0301n",
			"Al Corro De La Patata",
			"Al pasar la barca",
			"Al pasar por el cuartel",
			"Al pavo pavito",
			"Aliro\u0301n",
			"Ambo\u0301 ato\u0301",
			"Arre borriquito",
			"Arrorro\u0301 mi nin\u0303o",
			"Arroz con leche",
			"Bartolo teni\u0301a una flauta",
			"Campana sobre campana",
			"Cinco Lobitos",
			"Cinco lobitos",
			"Co\u0301rtame un Ramito Verde",
			"De Colores",
			"Debajo de un boto\u0301n",
			"Do\u0301nde esta\u0301n las llaves",
			"Due\u0301rmete nin\u0303o",
			"El barco chiquitito",
			"El cocherito",
			"El Condor Pasa",
			"El gato grande",
			"El juego chirimbolo",
			"El patio de mi casa",
			"El pon pon",
			"El vito",
			"Juguemos en el bosque",
			"La Cucaracha",
			"Las Man\u0303anitas",
			"Naranja Dulce",
			"Pin pon",
			"Saco una manita",
			"Senor Don Gato",
			"Un elefante se balanceaba",
	};

	/**
	 * Titles for position 5, whose file is japanese_folk_songs.sbk.
	 */
	public static final String[] japaneseFolkSongs = new String[] {

			"Asaku-Tomo",
			"Banzai-Bushi",
			"Chidori Meimei",
			"Dodoitsu",
			"Doteo-Toruwa",
			"Doujan",
			"Fuku-Ju-So",
			"Gonbe ga Tanemaku",
			"Gosho no Oniwa",
			"Horete-Kayouni",
			"Inshu-Inaba",
			"Iyo-Bushi",
			"K Honen",
			"Kappore",
			"Kayo-Kami",
			"Kazoe-Uta",
			"Koito-Utatote",
			"Konpira-Fune",
			"Kosunoto",
			"Kuro-Kami",
			"Miyasan",
			"Murasaki",
			"Na No Ha",
			"Nisshin Danpan",
			"Noue-Bushi",
			"O-Edo-Nihonbashi",
			"Oki No Taisen",
			"Otsue-Bushi",
			"Riukiu-Bushi",
			"Saakorasa",
			"Sakura (Cherry Blossom Song)",
			"Sakura-Miyotote",
			"Sedo no Danbatake",
			"Shashari",
			"Shigin-Cho, Nanagon Zeku",
			"Soushi-Bushi",
			"Suiryo-Bushi",
			"Sukesan-Komamono",
			"Takai-Yama",
			"Toka-Ebisu",
			"Ukiyo-Bushi",
			"Ume ga E",
			"Umewa Saitaka",
			"Waga-Koiwa",
			"Yanreso Hoi",
			"Yube-Yonda",
			"\u8d8a\u5f8c\u7345\u5b50",
	};

	/**
	 * Titles for position 6, whose file is hymns.sbk.
	 */
	public static final String[] hymns = new String[] {

			"A thrilling Voice rings fourth",
			"All Glory, Praise and Honor",
			"Almighty Lord, Thy praise we sing",
			"Ave Maria, gratia plena",
			"Come and See How Every Thing",
			"Creator of the Stars of Night",
			"Crown Him with many Crowns",
			"Dearest Lord Jesus, my Savior, my Friend",
			"Dews of Heaven, shed the Just One",
			"Dews of Heaven, shed the Just One (II)",
			"Faith of our Fathers",
			"Gabriel to Mary went",
			"Hail, King of Kings",
			"Holy God, We Pray Thy Name",
			"Holy, Holy, Holy! Lord God Almighty!",
			"I Love Thee, Lord, for no Reward",
			"I Love Thee, O Thou Lord Most High",
			"Jesus, all holy",
			"Jesus, my most Loving Saviour",
			"Jesus, the very thought of Thee",
			"Jesus, to Thee from ways of sin and sadness",
			"Jesus, true joy to every heart",
			"Let ev\u2019ry Creature God has made",
			"Like the Dawning of the Morning",
			"Long live the Pope",
			"Lord, let me live for Thee",
			"May Jesus Christ be praised",
			"O Come, Divine Messiah",
			"O come, O come, Emmanuel",
			"O come, O come, Emmanuel (II)",
			"O Holy Name",
			"O Jesus, Dearest Jesus",
			"On Bended Knee a Guilty Race",
			"Sing Praise to God",
			"Take and Receive, O Lord my Liberty",
			"Thee will I love, Thou God of Power",
			"True Son of God, Eternal Light",
			"What shall I render",
	};

	/**
	 * Titles for position 7, whose file is christmas_songs.sbk.
	 */
	public static final String[] christmasSongs = new String[] {

			"Amazing Grace",
			"Angel Hosts from Realms of Grory",
			"Angels We Have Heard On High",
			"Auld Lang Syne",
			"Away in a Manger",
			"Bring a Torch, Janette Isabella",
			"Christmas Day",
			"Christmas Eve",
			"Deck The Halls",
			"Go, Tell It On The Mountain",
			"God Rest Ye Merry Gentlemen",
			"Good King Wenceslas",
			"Greensleeves",
			"Hark! The Herald Angels Sing",
			"I Saw Three Ships",
			"It Came Upon The Midnight Clear",
			"Jingle Bells",
			"Jolly Old Saint Nicholas ",
			"Joy to the World",
			"O Come, All Ye Faithful",
			"O Come, O Come,  Emmanuel",
			"O Holy Night",
			"O Little Town Of Bethlehem",
			"Oh Christmas Tree",
			"Silent Night",
			"The Coventry Carol",
			"The First Noel",
			"The Holly and the Ivy",
			"Up on the housetop",
			"We Three Kings",
			"We Wish You a Merry Christmas",
	};

	/**
	 * Titles for position 8, whose file is children_songs_for_piano.sbk.
	 */
	public static final String[] childrenSongsForPiano = new String[] {

			"A Tisket,  A Tasket",
			"Ah! Mon Beau Chateau",
			"Aiken Drum",
			"Alouette",
			"Alphabet Song",
			"Are You Sleeping",
			"Au Clair de la Lune",
			"Baa! Baa! Black Sheep",
			"Billy Pringle",
			"Bingo",
			"Blow The Man Down",
			"Cock a Doodle Doo",
			"Cock Robin and Jenny Wren",
			"Dance a Baby",
			"Danny Boy",
			"Dickory Dock",
			"Ding Dong Bell",
			"Doctor Faustus",
			"Fairy Ship",
			"Farmer In The Dell",
			"Five Little Ducks",
			"Girls and Boys",
			"Green Grass Grows All Around",
			"Happy Birthday To You",
			"Head, Shoulders, Knees And Toes",
			"Here We Go Round The Mulberry Bush",
			"Hey Diddle Diddle",
			"Hokey Pokey",
			"Hot Cross Buns",
			"Hush Little Baby, Don't You Cry",
			"Hush-a-by Baby",
			"I Had A Little Nut Tree",
			"I'm a Little Teapot",
			"If You're Happy And You Know It",
			"In the Good Old Summertime",
			"Jack and Jill",
			"Jack in The Pulpit",
			"Jeanie With The Light Brown Hair",
			"Lavender's Blue",
			"Lightly Row",
			"Little Bo Peep",
			"Little Brown Jug",
			"Little Jack Horner",
			"Little Man and Maid",
			"London Bridge Is Falling Down",
			"Looby Light",
			"Mary Had A Little Lamb",
			"Mrs Bond",
			"My Bonnie Lies Over The Ocean",
			"My Grandfather's Clock",
			"My Lady\u2019s Garden",
			"My Pony",
			"My Pretty Maid",
			"Natural History",
			"Oats and Beans",
			"Oh Chanukah",
			"Oh My Darling, Clementine",
			"Oh! Susanna",
			"Old King Cole",
			"Old MacDonald Had A Farm",
			"On The Bridge of Avignon",
			"Polly Put The Kettle On",
			"Polly Wolly Doodle",
			"Pop Goes the Weasel",
			"Puss at Court",
			"Rock-a-bye,  Baby",
			"Row, row, row your boat",
			"She'll Be Coming Round The Mountain",
			"Shoo Fly",
			"Sing Your Way Home",
			"Skip To My Lou",
			"Sleep, Baby, Sleep",
			"Slumber My Darling",
			"St Pavl\u2019s Steeple",
			"Ten Little Indians",
			"The Apple-Tree House",
			"The Bells",
			"The Carrion Crow",
			"The Jolly Miller",
			"The Little Boy and The Sheep (La Bonne Aventure)",
			"The Little Cock Sparrow",
			"The Little Disaster",
			"The Little Woman and The Pedlar",
			"The More We Get Together",
			"The Muffin Man",
			"The North Wind and The Robin",
			"The Old Man in Leather",
			"The Old Oaken Bucket",
			"The Old Woman of Norwich",
			"The Old Woman Tossed Up In A Blanket",
			"The Rooster Is Dead",
			"The Shepherdess (Ramene tes moutons)",
			"The Song of Sixpence",
			"The Strawberry Girl",
			"This Old Man",
			"Three Blind Mice",
			"Three Children",
			"Three Little Kittens",
			"Tom, The Piper\u2019s Son",
			"Turkey in The Straw",
			"Twinkle Twinkle Little Star",
			"When The Saints Go Marching In",
			"Yankee Doodle",
			"Ye Frog and Ye Crow",
	};

	/**
	 * Titles for position 9, whose file is folk_songs_for_piano.sbk.
	 */
	public static final String[] folkSongsForPiano = new String[] {

			"'O Sole Mio",
			"Alice, Where Art Thou",
			"All In A Garden Green",
			"Aura Lea",
			"Beautiful Dreamer",
			"Bella Ciao",
			"Blow the Wind Southerly",
			"Bruton Town",
			"Carry Me Back To Old Virginny",
			"Come Back To Sorrento",
			"Dark Eyes",
			"Deep River",
			"Do They Think Of Me At Home",
			"Down By The Sally Garden",
			"Down In The Valley",
			"Drunken Sailor",
			"Early One Morning",
			"Flee As A Bird",
			"Hard Times Come Again No More",
			"Home On The Range",
			"Home, Sweet Home",
			"I Cannot Sing The Old Songs",
			"Kalinka",
			"Kemp\u2019s Jig",
			"Korobeiniki (Tetris Theme Song)",
			"Long Long Ago",
			"My Mother's Old Red Shawl",
			"My Old Kentucky Home",
			"O Mistress Mine",
			"Over The Hills And Far Away",
			"Plaisir d'Amour",
			"Red River Valley",
			"Sally In Our Alley",
			"Santa Lucia",
			"Scarborough Fair",
			"Shenandoah",
			"Simple Gifts",
			"Sing Ivy",
			"Sweet Nightingale",
			"Take Me Home",
			"Take Me Out To The Ball Game",
			"The Blue Alsatian Mountains",
			"The Briery Bush",
			"The Harebell",
			"The Last Rose Of Summer",
			"The Loreley",
			"The Roast Beef of Old England",
			"The Water Is Wide",
			"There's Music In The Air",
			"Wellerman",
			"When Johnny Comes Marching Home",
	};

	/**
	 * Titles for position 10, whose file is christmas_songs_for_piano.sbk.
	 */
	public static final String[] christmasSongsForPiano = new String[] {

			"Amazing Grace",
			"Angels We Have Heard On High",
			"Auld Lang Syne",
			"Away in a Manger",
			"Deck The Halls",
			"Go, Tell It On The Mountain",
			"God Rest Ye Merry Gentlemen",
			"Good King Wenceslas",
			"Greensleeves",
			"Hark! The Herald Angels Sing",
			"I Saw Three Ships",
			"It Came Upon The Midnight Clear",
			"Jingle Bells",
			"Jolly Old Saint Nicholas ",
			"Joy to the World",
			"O Christmas Tree",
			"O Come, All Ye Faithful",
			"O Come, O Come,  Emmanuel",
			"O Holy Night",
			"O Little Town Of Bethlehem",
			"Silent Night",
			"The Coventry Carol",
			"The First Noel",
			"The Holly and the Ivy",
			"Up On The Housetop",
			"We Three Kings",
			"We Wish You A Merry Christmas",
			"Xmas Day in the Morning",
	};

	/**
	 * Titles for position 11, the last index of folderNames, whose file is
	 * spanish_songs_for_piano.sbk.
	 */
	public static final String[] spanishSongsForPiano = new String[] {

			"A la Nanita Nana",
			"A mi burro le duele la cabeza",
			"Aciclo\u0301n",
			"Al pasar la barca",
			"Al pasar por el cuartel",
			"Al pavo pavito",
			"Ambo\u0301 ato\u0301",
			"Arrorro\u0301 mi nin\u0303o",
			"Arroz con leche ",
			"Bartolo teni\u0301a una flauta",
			"Campana sobre campana",
			"Cinco Lobitos",
			"Debajo de un boto\u0301n",
			"Do\u0301nde esta\u0301n las llaves",
			"El barco chiquitito",
			"El cocherito lere\u0301",
			"El Condor Pasa",
			"El gato grande",
			"En el balco\u0301n de palacio",
			"Etran tres Alpinos",
			"Jose\u0301 se llamaba el padre",
			"Jugando al escondite",
			"La Cucaracha",
			"La Linda Manita",
			"Las Man\u0303anitas",
			"Naranja Dulce",
			"Pin pon",
			"Que llueva Que llueva",
			"Quisiera Ser Tan Alta",
			"Saco una manita",
			"Senor Don Gato",
			"Tengo una Mun\u0303eca Vestida de Azul",
			"Todos los patitos se fueron a ban\u0303ar",
			"Un elefante se balanceaba",
			"Un ratoncito sale de la cueva",
			"Ya viene el cartero",
			"Yo te dare\u0301",
			"Yo tengo un duro",
	};

	/**
	 * Overlay view looked up in onCreate and made visible by onViewAction just before an import
	 * thread starts.
	 */
	public RelativeLayout alphaBackground;

	/**
	 * List whose adapter is set once, in the first onResume of this instance.
	 */
	public ExpandableListView listView;

	/**
	 * Localized category titles, all Strings, in the same order as folderNames. It stays null
	 * until the first onResume, and that null check is what keeps the list from being rebuilt.
	 */
	public ArrayList categories;

	/**
	 * Maps each localized title from categories to the List of song titles shown under it. It is
	 * created and filled together with categories.
	 */
	public HashMap songsByCategory;

	/**
	 * Created in onCreate with the no-argument constructor, so it is bound to the looper of the
	 * thread that ran onCreate, the main thread.
	 */
	public Handler handler;

	/**
	 * Closes this activity. The View parameter is not read.
	 */
	public void btnDonePressed(View view) {
		finish();
	}

	// Imports the selected resource folder unless a folder with that name already exists.
	@Override
	public final void onViewAction(View view, int position) {
		// The cast holds because onResume adds only Strings. A position outside 0 to 11 throws
		// from get before the folder name is built.
		String folderName = (String) categories.get(position);
		// For example, position 0 gives "english_folk_songs.sbk".
		String fileName = folderNames[position] + ".sbk";
		SongLibrary library = SongLibrary.getInstance();
		// The check compares the localized category title, not the .sbk name, against the
		// library's song names. So the result depends on the language the title was loaded in.
		List<String> songNames = library.getSongNames();
		if (songNames.contains(folderName)) {
			// Only an alert is shown in this case. No thread is started, and the overlay stays as
			// it was.
			AdSignalUtils.showAlertDialog(this, getString(R.string.resource_folder_existed), null);
		}
		else {
			// Runs on the UI thread before the thread starts, so the overlay is visible by the
			// time the task begins.
			alphaBackground.setVisibility(View.VISIBLE);
			// Each accepted tap starts a new thread, which keeps the import work off the UI
			// thread. The task gets this activity, the file name and the localized title, which
			// the existence check above compares against.
			new Thread(new SongDownloadTask(this, fileName, folderName)).start();
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// Android requires the superclass call, and it comes before the layout is set.
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, or they would return null.
		setContentView(R.layout.activity_resources);
		View view = findViewById(R.id.rootLayout);
		// Attaches the insets listener to the root view, not to the list, so the whole screen is
		// adjusted.
		ComposeViewHelper.installInsetsListener(view);

		// Only the views are looked up here. The adapter is attached in onResume, once the
		// category data exists.
		listView = (ExpandableListView) findViewById(R.id.listView);
		alphaBackground = (RelativeLayout) findViewById(R.id.viewAlphaBackground);
		handler = new Handler();
	}

	@Override
	public final void onResume() {
		// The ad check below runs on every resume. The list setup after it runs only once per
		// instance.
		super.onResume();

		// Premium users skip loading entirely. Others trigger a load only while the shared
		// isLoaded flag is false, so a resume after a successful load does not request another ad.
		if (!Licensing.isPremium()) {
			if (!InterstitialAdManager.isLoaded) {
				InterstitialAdManager.load(this);
			}
		}

		// Because the fields belong to this instance, a newly created activity builds the list
		// again, while returning to the same instance reuses the existing adapter.
		if (categories == null) {

			// Raw types are used: categories holds Strings and songsByCategory maps String titles
			// to Lists.
			categories = new ArrayList();
			songsByCategory = new HashMap();

			// Each block below reads a localized title, appends it to categories, and maps it to
			// its song array. The block order is the index order that onViewAction relies on.
			String category = getString(R.string.english_folk_songs);
			categories.add(category);
			List songFileNames = Arrays.asList(englishFolkSongs);
			songsByCategory.put(category, songFileNames);

			// Index 1 in categories.
			category = getString(R.string.french_folk_songs);
			categories.add(category);
			songFileNames = Arrays.asList(frenchFolkSongs);
			songsByCategory.put(category, songFileNames);

			// Index 2 in categories.
			category = getString(R.string.german_folk_songs);
			categories.add(category);
			songFileNames = Arrays.asList(germanFolkSongs);
			songsByCategory.put(category, songFileNames);

			// Index 3 in categories.
			category = getString(R.string.italian_folk_songs);
			categories.add(category);
			songFileNames = Arrays.asList(italianFolkSongs);
			songsByCategory.put(category, songFileNames);

			// Index 4 in categories.
			category = getString(R.string.spanish_folk_songs);
			categories.add(category);
			songFileNames = Arrays.asList(spanishFolkSongs);
			songsByCategory.put(category, songFileNames);

			// Index 5 in categories.
			category = getString(R.string.japanese_folk_songs);
			categories.add(category);
			songFileNames = Arrays.asList(japaneseFolkSongs);
			songsByCategory.put(category, songFileNames);

			// Index 6 in categories.
			category = getString(R.string.hymns);
			categories.add(category);
			songFileNames = Arrays.asList(hymns);
			songsByCategory.put(category, songFileNames);

			// Index 7 in categories.
			category = getString(R.string.christmas_songs);
			categories.add(category);
			songFileNames = Arrays.asList(christmasSongs);
			songsByCategory.put(category, songFileNames);

			// Index 8 in categories.
			category = getString(R.string.children_songs_for_piano);
			categories.add(category);
			songFileNames = Arrays.asList(childrenSongsForPiano);
			songsByCategory.put(category, songFileNames);

			// Index 9 in categories.
			category = getString(R.string.folk_songs_for_piano);
			categories.add(category);
			songFileNames = Arrays.asList(folkSongsForPiano);
			songsByCategory.put(category, songFileNames);

			// Index 10 in categories.
			category = getString(R.string.christmas_songs_for_piano);
			categories.add(category);
			songFileNames = Arrays.asList(christmasSongsForPiano);
			songsByCategory.put(category, songFileNames);

			// Index 11 in categories, the last block. Twelve titles match the twelve entries of
			// folderNames.
			category = getString(R.string.spanish_songs_for_piano);
			categories.add(category);
			songFileNames = Arrays.asList(spanishSongsForPiano);
			songsByCategory.put(category, songFileNames);

			// The adapter receives the same list and map objects filled above, together with the
			// constant 2.
			GroupedListAdapter adapter = new GroupedListAdapter(this, categories, songsByCategory, 2);
			// Makes this activity the receiver of the adapter's events, which is how a tap reaches
			// onViewAction with a category position.
			adapter.callback = this;
			// Attaching the adapter last means the list never shows a partly filled set of
			// categories.
			listView.setAdapter(adapter);
		}
	}
}
